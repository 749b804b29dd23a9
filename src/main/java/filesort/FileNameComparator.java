/*
 * Raw Comparator for sorting File objects; compare casts both arguments, so passing a non-File
 * throws ClassCastException.
 */
package filesort;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {

   @Override
   public int compare(Object o1, Object o2) {
      return compareFiles((File) o1, (File) o2);
   }

   // Directories first, then by name ignoring case.
   public int compareFiles(File f1, File f2) {
      if (f1.isDirectory() && !f2.isDirectory())
         return -1;
      if (!f1.isDirectory() && f2.isDirectory())
         return 1;
      // Both are directories or both are not; a path that does not exist counts as a
      // non-directory.
      return f1.getName().compareToIgnoreCase(f2.getName());
   }
}
