package com.belsania.audiobible;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface through which the screens ask DownloadService for audio and text zips. The service
 * runs in the app's process, so the binder is always the service's own object and no calls are
 * marshalled.
 */
public interface DownloadInterface extends IInterface {

    /**
     * Queues the book's audio zip. Asking again for a book already queued or under way does
     * nothing.
     */
    void downloadAudioBook(String versionCode, String bookCode) throws RemoteException;

    boolean isDownloadingAudioBook(String versionCode, String bookCode) throws RemoteException;

    /**
     * Drops a queued book or stops the one under way. A book that isn't queued leaves the queue as
     * it is.
     */
    void cancelDownload(String versionCode, String bookCode) throws RemoteException;

    void downloadTextBook(String versionCode) throws RemoteException;

    boolean isDownloadingTextBook(String versionCode) throws RemoteException;

    abstract class Stub extends Binder implements DownloadInterface {
        /**
         * The same string attaches the binder and queries it. If the two differ, asInterface
         * returns null.
         */
        private static final String DESCRIPTOR = "com.belsania.audiobible.DownloadInterface";

        public Stub() {
            // Registered under DESCRIPTOR so that asInterface finds this object in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's own object for its binder, and null for a null binder or one
         * from another process.
         */
        public static DownloadInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface here, so this gives null rather
            // than a proxy.
            return (iin instanceof DownloadInterface) ? (DownloadInterface) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
