package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Parcelable;

import java.lang.reflect.Method;

import app.system.Action;
import app.wifi.p2p.ActionCallback;
import app.wifi.p2p.P2pError;

/**
 * Wi-Fi Peer-To-Peer helper.
 */
public class WifiP2pHelper {
   /**
    * Tells whether this device is owner of local group.
    * @param context context
    * @return owner
    */
   public static boolean isGroupOwner(final Context context) {
      // A null receiver only reads the last sticky connection broadcast and registers nothing.
      // When no such broadcast exists yet, the result counts as not owner.
      final Intent connection = context.registerReceiver(
         null,
         new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
      );
      boolean owner;
      if (connection == null) {
         owner = false;
      } else {
         final Parcelable value = connection.getParcelableExtra(
            WifiP2pManager.EXTRA_WIFI_P2P_INFO
         );
         if (!(value instanceof WifiP2pInfo)) {
            owner = false;
         } else {
            final WifiP2pInfo info = (WifiP2pInfo) value;
            // isGroupOwner is only meaningful while a group is formed.
            owner = info.groupFormed && info.isGroupOwner;
         }
      }
      return owner;
   }
   
   /**
    * Registers callback which will be called upon connection changes.
    * @param context context
    * @param manager Wi-Fi Direct manager
    * @param channel channel
    * @param callback callback
    * @return action which unregisters the receiver
    */
   public static Action registerConnectionListener(
      final Context context,
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel,
      final P2pCallback callback
   ) {
      final BroadcastReceiver receiver =
         new ConnectionStateReceiver(callback, manager, channel);
      // The receiver stays registered until the returned action is performed on this same context.
      context.registerReceiver(
         receiver,
         new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
      );
      return new ReceiverRegistration(context, receiver);
   }
   
   /**
    * Tries to determine network ID of the group via reflection.
    * @param group Wi-Fi Direct group
    * @return network ID
    */
   public static Integer getNetworkId(final WifiP2pGroup group) {
      final Method method = findNetworkIdMethod(group);
      Integer networkId;
      if (method == null) {
         networkId = null;
      } else {
         try {
            // Any reflection failure, or a result that is not an Integer, yields null instead of
            // an exception.
            method.setAccessible(true);
            final Object value = method.invoke(group);
            if (value instanceof Integer) {
               networkId = (Integer) value;
            } else {
               networkId = null;
            }
         } catch (final Exception e) {
            networkId = null;
         }
      }
      return networkId;
   }
   
   /**
    * Deletes Wi-Fi Direct persistent group (undocumented method).
    * @param manager Wi-Fi Direct manager
    * @param channel channel
    * @param group Wi-Fi Direct group
    * @param callback callback
    */
   public static void deletePersistentGroup(
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel,
      final WifiP2pGroup group,
      final ActionCallback callback
   ) {
      // Without a network ID the group cannot be addressed, so the call fails at once without
      // reaching the platform.
      final Integer networkId = getNetworkId(group);
      if (networkId == null) {
         callback.onFailure(P2pError.DELETE_GROUP_NOT_SUPPORTED);
      } else {
         deletePersistentGroupById(manager, channel, networkId, callback);
      }
   }
   
   /**
    * Deletes Wi-Fi Direct persistent group (undocumented method).
    * @see #getNetworkId(WifiP2pGroup)
    * @param manager Wi-Fi Direct manager
    * @param channel channel
    * @param networkId ID of network to remove
    * @param callback callback
    */
   public static void deletePersistentGroupById(
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel,
      final int networkId,
      final ActionCallback callback
   ) {
      // A missing method or a throwing invoke is reported synchronously. The outcome of a real
      // delete arrives later through the adapter.
      final Method method = findDeletePersistentGroupMethod(manager);
      if (method == null) {
         callback.onFailure(P2pError.DELETE_GROUP_NOT_SUPPORTED);
      } else {
         try {
            method.setAccessible(true);
            // networkId is boxed here and unboxed by reflection for the int parameter.
            method.invoke(
               manager,
               channel,
               networkId,
               new ActionCallbackAdapter(callback)
            );
         } catch (final Exception e) {
            callback.onFailure(P2pError.DELETE_GROUP_NOT_SUPPORTED);
         }
      }
   }
   
   /**
    * Removes starting and ending quotation.
    * @param source source
    * @return content
    */
   static String stripQuotes(final String source) {
      String result;
      if (source == null) {
         result = null;
      } else {
         // Only a surrounding pair is removed: "\"abc\"" becomes abc, while "abc" and null are
         // returned unchanged.
         if (source.startsWith("\"") && source.endsWith("\"")) {
            result = source.substring(1, source.length() - 1);
         } else {
            result = source;
         }
      }
      return result;
   }
   
   private static Method findNetworkIdMethod(final WifiP2pGroup group) {
      Method result = null;
      // getMethods lists public methods, including inherited ones; the first getNetworkId taking
      // no arguments wins.
      for (final Method method: group.getClass().getMethods()) {
         if ("getNetworkId".equals(method.getName())) {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes != null && parameterTypes.length == 0) {
               result = method;
               break;
            }
         }
      }
      return result;
   }
   
   private static Method findDeletePersistentGroupMethod(
      final WifiP2pManager manager
   ) {
      Method result = null;
      for (final Method method: manager.getClass().getMethods()) {
         if ("deletePersistentGroup".equals(method.getName())) {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            // The signature must match exactly (Channel, int, ActionListener), so overloads with
            // other parameters are never invoked.
            if (parameterTypes != null && parameterTypes.length == 3) {
               if (
                  WifiP2pManager.Channel.class.
                     equals(parameterTypes[0]) &&
                     int.class.equals(parameterTypes[1]) &&
                     WifiP2pManager.ActionListener.class.
                        equals(parameterTypes[2])
                     
               ) {
                  result = method;
                  break;
               }
            }
         }
      }
      return result;
   }
}
