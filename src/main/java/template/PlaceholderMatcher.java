/*
 * Wraps another PathMatcher and rewrites its results. A placeholder is an escape byte, uppercase
 * ASCII letters, and the escape byte again; it is replaced with bytes from the value map or a
 * named ValueResolver. match first scans every segment to collect Placeholder records, then
 * rebuilds the segment list around them. A placeholder may start in one segment and end in a later
 * one.
 */
package template;

import keytree.PathMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlaceholderMatcher extends PathMatcher {

   private final PathMatcher delegate;
   private final byte escape;
   private final Map values;
   private final Map resolvers;

   public PlaceholderMatcher(PathMatcher delegate, char escape) {
      super();
      this.delegate = delegate;
      // Only the low eight bits of the char are kept, because the scan compares raw bytes.
      this.escape = (byte) escape;
      this.values = new HashMap();
      this.resolvers = new HashMap();
   }

   public void putResolver(String name, ValueResolver resolver) {
      // Upper-cased because scanned placeholder names can only contain A to Z.
      resolvers.put(name.toUpperCase(), resolver);
   }

   @Override
   public byte[][] match(String... path) {

      byte[][] result = delegate.match(path);
      if (result == null)
         return result;

      List placeholders = new ArrayList();
      boolean opened = false;
      int segment = 0;
      int offset = 0;
      int len = 0;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < result.length; ) {
         int n = i + 1;
         byte[] s = result[i];
         if (s != null)
            for (int j = 0; j < s.length; ) {
               int x = j + 1;
               byte b = s[j];
               // opened carries across segments, so a name started near the end of one segment
               // continues into the next. segment and offset stay where the opening escape was.
               if (opened) {
                  if (b >= 'A' && b <= 'Z') {
                     len++;
                     sb.append((char) b);
                     j = x;
                     continue;
                  }
                  // Empty or unknown names are dropped. Example with escape '%': "a%NAME%b"
                  // records segment 0, offset 1, skip 6.
                  if (b == escape) {
                     if (len > 0) {
                        String placeholder = sb.toString();
                        if (values.containsKey(placeholder) || resolvers.containsKey(placeholder))
                           placeholders.add(new Placeholder(this, segment, offset, len + 2, placeholder));
                     }
                     opened = false;
                     j = x;
                     continue;
                  }
                  // Any other byte, such as a lowercase letter or digit, abandons the placeholder.
                  opened = false;
                  j = x;
                  continue;
               }
               if (b == escape) {
                  opened = true;
                  len = 0;
                  segment = i;
                  offset = x - 1;
                  sb.setLength(0);
               }
               j = x;
            }
         i = n;
      }

      if (placeholders.isEmpty())
         return result;

      // Sentinel at index result.length makes the loop below flush all remaining segments before
      // stopping.
      placeholders.add(new Placeholder(this, result.length, 0, 0, null));

      List ret = new ArrayList();
      int k = 0;
      int ofs = 0;
      for (Iterator i = placeholders.iterator(); i.hasNext(); ) {
         Placeholder p = (Placeholder) i.next();
         while (k < p.index) {
            int n = k + 1;
            byte[] data = result[k];
            if (data == null) {
               ret.add(null);
               ofs = 0;
               k = n;
            } else if (ofs > 0) {
               int sz = data.length - ofs;
               byte[] tmp = new byte[sz];
               System.arraycopy(data, ofs, tmp, 0, sz);
               ret.add(tmp);
               ofs = 0;
               k = n;
            } else {
               // Untouched segments are added as the same array, not copied.
               ret.add(data);
               k++;
            }
         }
         if (p.key == null)
            break;
         if (p.offset > ofs) {
            byte[] src = result[k];
            byte[] dst = new byte[p.offset - ofs];
            System.arraycopy(src, ofs, dst, 0, dst.length);
            ret.add(dst);
            ofs = p.offset;
         }
         ValueResolver resolver = (ValueResolver) resolvers.get(p.key);
         // A resolver takes precedence over a stored value; a null result becomes a null segment.
         byte[] data = resolver == null
               ? (byte[]) values.get(p.key)
               : resolver.resolve(p.key);
         ret.add(data);
         ofs += p.skip;
         // A placeholder may continue into following segments; skip past them.
         while (ofs > 0 && ofs > result[k].length) {
            // Example: for segments "ab%NA" and "ME%c", the placeholder has offset 2 and skip 6,
            // so ofs reaches 8. It then becomes 8 - 5 = 3 in segment 1, leaving "c". Null segments
            // inside the span are dropped. If a placeholder ends exactly at a segment's end, ofs
            // equals that segment's length and the next flush adds an empty array for it.
            ofs -= result[k].length;
            do {
               k++;
            } while (result[k] == null);
         }
      }
      return (byte[][]) ret.toArray(new byte[ret.size()][]);
   }
}
