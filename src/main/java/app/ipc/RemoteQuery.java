/*
 * Binder-style interface for a remote service: every call takes a version and a name, returns an
 * int or a Bundle, and declares RemoteException for a failed cross-process call.
 */
package app.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteQuery extends IInterface {
    int getStatus(int version, String name, String type) throws RemoteException;
    Bundle execute(int version, String name, String type, Bundle extras) throws RemoteException;
    Bundle fetchBundle(int version, String name, String type, String token) throws RemoteException;
    Bundle fetchBundleWithExtras(int version, String name, String key, String type, String extra) throws RemoteException;
    int checkAccess(int version, String name, String token) throws RemoteException;
}
