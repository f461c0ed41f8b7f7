/*
 * Defines the remote-control contract for an audio player and the Binder plumbing that carries its
 * calls between processes. A client passes the IBinder it receives to Stub.asInterface. In the
 * same process that returns the service object itself; otherwise it returns a Proxy that packs
 * each call into a Parcel with the descriptor token and a transaction number, then sends it with
 * transact. On the service side a Stub subclass implements the methods, and onTransact checks the
 * token, reads the arguments in the order the Proxy wrote them, calls the matching method and
 * writes an exception marker followed by any result. Proxy and onTransact must agree on every
 * transaction number and on the order of arguments and results; a process-wide fallback set once
 * through setDefaultImpl takes a call whenever transact reports it unhandled.
 */
package com.belsania.audiobible;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface through which clients control the audio player.
 */
public interface ABInterface extends IInterface {

    /**
     * Every method declares RemoteException because, through the Proxy, each call is a Binder
     * transaction that can fail in transport or rethrow an exception raised by the service.
     */
    void playChapter(int index) throws RemoteException;

    void playFavorite(int index) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void skipForward() throws RemoteException;

    void skipBack() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    boolean isPlayingFavorite() throws RemoteException;

    boolean isPrepared() throws RemoteException;

    void setPlayMode(int playMode) throws RemoteException;

    int getPlayMode() throws RemoteException;

    void setSpeedMode(int speedMode) throws RemoteException;

    int getSpeedMode() throws RemoteException;

    void setCurrentPosition(int position) throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    /**
     * Both strings travel as a pair in one transaction, so the service receives them together
     * rather than through two separate calls.
     */
    void setVersionData(String code, String jsonVersion) throws RemoteException;

    void setBookData(String code, String title) throws RemoteException;

    String getBookTitle() throws RemoteException;

    int getCurrentChapter() throws RemoteException;

    int getFavoriteIndex() throws RemoteException;

    String getJsonVersion() throws RemoteException;

    String getBookCode() throws RemoteException;

    String getVersionCode() throws RemoteException;

    int getChapterIndex() throws RemoteException;

    void showNotification() throws RemoteException;

    /**
     * Service implementations extend this class and supply the interface methods. The class itself
     * only routes incoming transactions to them and hands clients either the local object or a
     * Proxy.
     */
    abstract class Stub extends Binder implements ABInterface {
        /**
         * Written first into every request and checked first on receipt; it is also the key under
         * which the constructor registers the local object, so proxy and stub must use the
         * identical string.
         */
        private static final String DESCRIPTOR = "com.belsania.audiobible.ABInterface";
        /**
         * Codes start at 1, the first value Binder allows for user calls. Each number is the only
         * thing that picks the method on the far side, so a client and service that disagree on a
         * number invoke the wrong method with misread arguments.
         */
        static final int TRANSACTION_playChapter = 1;
        static final int TRANSACTION_playFavorite = 2;
        static final int TRANSACTION_play = 3;
        static final int TRANSACTION_pause = 4;
        static final int TRANSACTION_stop = 5;
        static final int TRANSACTION_skipForward = 6;
        static final int TRANSACTION_skipBack = 7;
        static final int TRANSACTION_isPlaying = 8;
        static final int TRANSACTION_isPlayingFavorite = 9;
        static final int TRANSACTION_isPrepared = 10;
        static final int TRANSACTION_setPlayMode = 11;
        static final int TRANSACTION_getPlayMode = 12;
        static final int TRANSACTION_setSpeedMode = 13;
        static final int TRANSACTION_getSpeedMode = 14;
        static final int TRANSACTION_setCurrentPosition = 15;
        static final int TRANSACTION_getCurrentPosition = 16;
        static final int TRANSACTION_getDuration = 17;
        static final int TRANSACTION_setVersionData = 18;
        static final int TRANSACTION_setBookData = 19;
        static final int TRANSACTION_getBookTitle = 20;
        static final int TRANSACTION_getCurrentChapter = 21;
        static final int TRANSACTION_getFavoriteIndex = 22;
        static final int TRANSACTION_getJsonVersion = 23;
        static final int TRANSACTION_getBookCode = 24;
        static final int TRANSACTION_getVersionCode = 25;
        static final int TRANSACTION_getChapterIndex = 26;
        /**
         * Adding a method means taking the next free number here, with a matching Proxy method and
         * onTransact case.
         */
        static final int TRANSACTION_showNotification = 27;

        //Constructor
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it. That is what lets asInterface skip marshalling for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw IBinder, typically the one handed to a service connection, into a usable
         * ABInterface, choosing between a direct reference and a marshalling Proxy.
         */
        public static ABInterface asInterface(IBinder obj) {
            // A null binder, for example from a lost connection, yields null rather than a Proxy
            // that would fail on its first call.
            if (obj == null) {
                return null;
            }
            // Returns the object attached by the Stub constructor only when the binder lives in
            // this process and carries the same descriptor; for a remote binder it is null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ABInterface)) {
                return ((ABInterface) iin);
            }
            // Remote case: each call on the result becomes a transact on obj, so every call can
            // throw RemoteException and blocks until the service replies.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so handing it out lets other processes reach
            // onTransact.
            return this;
        }

      /**
       * Client-side implementation that turns each interface call into one synchronous transaction
       * on mRemote and decodes the reply. It keeps no player state of its own; every getter asks
       * the service again.
       */
      private static class Proxy implements ABInterface
      {
        /**
         * The binder of the service; all calls on this proxy go through it.
         */
        private IBinder mRemote;
        /**
         * Static, so one fallback is shared by every Proxy in the process. It is written only
         * through setDefaultImpl and read through getDefaultImpl.
         */
        public static ABInterface sDefaultImpl;

        Proxy(IBinder remote)
        {
            mRemote = remote;
        }

        public IBinder asBinder() {
            return mRemote;
        }

        public String getInterfaceDescriptor()
        {
            // Returns the same token this proxy writes into each request.
            return DESCRIPTOR;
        }

        /**
         * Pattern shared by every proxy method: obtain a request and a reply Parcel, write the
         * descriptor token and then the arguments in declared order, transact synchronously, and
         * read back the exception marker and any result. Here the single int is the chapter index,
         * sent unchanged.
         */
        public void playChapter(int index) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                // The token must come before the arguments, because onTransact calls
                // enforceInterface before reading anything and rejects a parcel whose token does
                // not match.
                _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                _data.writeInt(index);
                // Flags of 0 make this a two-way call: the calling thread waits until the
                // service's onTransact has returned and the reply parcel is filled.
                boolean _status = mRemote.transact(Stub.TRANSACTION_playChapter, _data, _reply, 0);
                // transact returns false when the receiving side did not handle the code. Only
                // then, and only if a fallback was registered, the same call is repeated on that
                // local object; with no fallback the code falls through to readException.
                if (!_status && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().playChapter(index);
                    return;
                }
                // Rethrows on the caller's side an exception the service wrote into the reply; on
                // success it only consumes the marker written by writeNoException.
                _reply.readException();
            } finally {
                // Runs on every path, including the early return into the fallback and a thrown
                // RemoteException, so both pooled parcels go back to the pool each time; neither
                // may be used after this point.
                _reply.recycle(); _data.recycle();
            }
        }

        /**
         * Same shape as playChapter under its own transaction number; the int is the favorite
         * index and reaches the service's playFavorite exactly as given.
         */
        public void playFavorite(int index) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                _data.writeInt(index);
                boolean _status = mRemote.transact(Stub.TRANSACTION_playFavorite, _data, _reply, 0);
                if (!_status && Stub.getDefaultImpl() != null) {
                    Stub.getDefaultImpl().playFavorite(index);
                    return;
                }
                _reply.readException();
            } finally {
                _reply.recycle(); _data.recycle();
            }
        }

          /**
           * Takes no arguments, so the request parcel holds only the descriptor token and the
           * reply only the exception marker.
           */
          public void play() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().play();
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Token-only request and marker-only reply, like play.
           */
          public void pause() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().pause();
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Token-only request; any cleanup stop triggers happens entirely in the service's
           * implementation.
           */
          public void stop() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().stop();
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * No step size or target is sent, so how far a skip moves is decided by the service.
           */
          public void skipForward() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_skipForward, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().skipForward();
                      return;
                  }
                  _reply.readException();
             } finally {
                  _reply.recycle(); _data.recycle();
             }
          }

          /**
           * Like skipForward, the request carries nothing but the token.
           */
          public void skipBack() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_skipBack, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().skipBack();
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Booleans cross the boundary as an int. The reply holds the exception marker first and
           * the value second, so readException has to run before readInt or the marker would be
           * read as the result.
           */
          public boolean isPlaying() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              boolean _status;
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _status = mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().isPlaying();
                  }
                  _reply.readException();
                  // Any nonzero int counts as true; onTransact writes 1 or 0.
                  return _reply.readInt() != 0;
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Same int encoding of a boolean as isPlaying, under its own transaction number.
           */
          public boolean isPlayingFavorite() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              boolean _status;
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _status = mRemote.transact(Stub.TRANSACTION_isPlayingFavorite, _data, _reply, 0);
                  if (!_status && ABInterface.Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().isPlayingFavorite();
                  }
                  _reply.readException();
                  return _reply.readInt() != 0;
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Reads the prepared flag with the same marker-then-int layout as isPlaying.
           */
          public boolean isPrepared() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              boolean _status;
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _status = mRemote.transact(Stub.TRANSACTION_isPrepared, _data, _reply, 0);
                  if (!_status && ABInterface.Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().isPrepared();
                  }
                  _reply.readException();
                  return _reply.readInt() != 0;
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * The mode is forwarded as a raw int with no range check here, so any validation must
           * happen in the service's setPlayMode.
           */
          public void setPlayMode(int playMode) throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _data.writeInt(playMode);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_setPlayMode, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().setPlayMode(playMode);
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Reply layout is the marker followed by one int, which is returned as is.
           */
          public int getPlayMode() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getPlayMode, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getPlayMode();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Raw int with no check on this side, like setPlayMode.
           */
          public void setSpeedMode(int speedMode) throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _data.writeInt(speedMode);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_setSpeedMode, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().setSpeedMode(speedMode);
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Marker then int, read in that order.
           */
          public int getSpeedMode() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getSpeedMode, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getSpeedMode();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * One int argument; what unit and range it uses is decided by the service, which
           * receives it unchanged.
           */
          public void setCurrentPosition(int position) throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _data.writeInt(position);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_setCurrentPosition, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().setCurrentPosition(position);
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Asks the service each time; nothing is cached, so consecutive calls can differ while
           * audio plays.
           */
          public int getCurrentPosition() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentPosition, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getCurrentPosition();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Same marker-then-int reply as getCurrentPosition.
           */
          public int getDuration() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getDuration, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getDuration();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Writes code and then jsonVersion; onTransact reads them back in that same order, so
           * swapping these writes would swap the values the service receives. A null string is
           * written as null and read back as null.
           */
          public void setVersionData(String code, String jsonVersion) throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _data.writeString(code);
                  _data.writeString(jsonVersion);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_setVersionData, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().setVersionData(code, jsonVersion);
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Same two-string layout as setVersionData: code first, title second.
           */
          public void setBookData(String code, String title) throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  _data.writeString(code);
                  _data.writeString(title);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_setBookData, _data, _reply, 0);
                  if (!_status && ABInterface.Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().setBookData(code, title);
                      return;
                  }
                  _reply.readException();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * readString may return null if the service returned null for the title.
           */
          public String getBookTitle() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getBookTitle, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getBookTitle();
                  }
                  _reply.readException();
                  return _reply.readString();
             } finally {
                  _reply.recycle(); _data.recycle();
             }
          }

          /**
           * Marker then int, returned unchanged.
           */
          public int getCurrentChapter() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentChapter, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getCurrentChapter();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Marker then int; the value comes straight from the service's getFavoriteIndex.
           */
          public int getFavoriteIndex() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getFavoriteIndex, _data, _reply, 0);
                  if (!_status && ABInterface.Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getFavoriteIndex();
                  }
                  _reply.readException();
                  return _reply.readInt();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * The string can be null when the service returned null.
           */
          public String getJsonVersion() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getJsonVersion, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getJsonVersion();
                  }
                  _reply.readException();
                  return _reply.readString();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Like getBookTitle, the result may be null.
           */
          public String getBookCode() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getBookCode, _data, _reply, 0);
                  if (!_status && ABInterface.Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getBookCode();
                  }
                  _reply.readException();
                  return _reply.readString();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * Returns whatever string the service reports, including null.
           */
          public String getVersionCode() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getVersionCode, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getVersionCode();
                  }
                  _reply.readException();
                  return _reply.readString();
              } finally {
                  _reply.recycle(); _data.recycle();
              }
          }

          /**
           * A separate transaction from getCurrentChapter with its own number, although both
           * return a single int.
           */
          public int getChapterIndex() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_getChapterIndex, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      return Stub.getDefaultImpl().getChapterIndex();
                  }
                  _reply.readException();
                  return _reply.readInt();
             } finally {
                  _reply.recycle(); _data.recycle();
             }
          }

          /**
           * Token-only two-way call; it returns once the service's showNotification has returned.
           */
          public void showNotification() throws RemoteException {
              Parcel _data = Parcel.obtain();
              Parcel _reply = Parcel.obtain();
              try {
                  _data.writeInterfaceToken(ABInterface.Stub.DESCRIPTOR);
                  boolean _status = mRemote.transact(Stub.TRANSACTION_showNotification, _data, _reply, 0);
                  if (!_status && Stub.getDefaultImpl() != null) {
                      Stub.getDefaultImpl().showNotification();
                      return;
                  }
                  _reply.readException();
             } finally {
                  _reply.recycle(); _data.recycle();
             }
          }
      }

        /**
         * Service-side dispatcher. For calls from another process, Binder invokes it with the
         * transaction number and request parcel; same-process callers bypass it because
         * asInterface returned this object directly. Returning true tells the caller the code was
         * handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Reserved framework code asking a binder for its descriptor; it is answered
                // without enforceInterface because that request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_playChapter: {
                    // Throws SecurityException if the token written by the proxy is not
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int index = data.readInt();
                    playChapter(index);
                    // Written only after the implementation returns normally; if it throws, this
                    // line is skipped and no success marker is written here.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playFavorite: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the same position the proxy wrote the favorite index.
                    int index = data.readInt();
                    playFavorite(index);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments to read after the token check.
                    play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_skipForward: {
                    data.enforceInterface(DESCRIPTOR);
                    skipForward();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_skipBack: {
                    data.enforceInterface(DESCRIPTOR);
                    skipBack();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPlaying();
                    reply.writeNoException();
                    // Boolean result encoded as 1 or 0, the same encoding the proxy's readInt() !=
                    // 0 decodes.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlayingFavorite: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPlayingFavorite();
                    reply.writeNoException();
                    // Same 1 or 0 encoding as isPlaying.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPrepared: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPrepared();
                    reply.writeNoException();
                    // Marker first, then the int flag, matching the proxy's read order.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setPlayMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read straight from the parcel and passed on without checks.
                    int playMode = data.readInt();
                    setPlayMode(playMode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int mode = getPlayMode();
                    reply.writeNoException();
                    // The marker must precede the value, because the proxy reads the marker first.
                    reply.writeInt(mode);
                    return true;
                }
                case TRANSACTION_setSpeedMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Raw int forwarded to the implementation.
                    int speedMode = data.readInt();
                    setSpeedMode(speedMode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSpeedMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int speedMode = getSpeedMode();
                    reply.writeNoException();
                    reply.writeInt(speedMode);
                    return true;
                }
                case TRANSACTION_setCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position int is read and passed through unchanged.
                    int pos = data.readInt();
                    setCurrentPosition(pos);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int pos = getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(pos);
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    // The local is named pos, but it holds the duration returned by getDuration.
                    int pos = getDuration();
                    reply.writeNoException();
                    reply.writeInt(pos);
                    return true;
                }
                case TRANSACTION_setVersionData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order mirrors the proxy's write order: code first, then jsonVersion.
                    String versionCode = data.readString();
                    String jsonVersion = data.readString();
                    setVersionData(versionCode, jsonVersion);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBookData: {
                    data.enforceInterface(DESCRIPTOR);
                    // First string is the code and second the title, as the proxy wrote them.
                    String bookCode = data.readString();
                    String bookTitle = data.readString();
                    setBookData(bookCode, bookTitle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBookTitle: {
                    data.enforceInterface(DESCRIPTOR);
                    String str = getBookTitle();
                    reply.writeNoException();
                    // writeString accepts null, so a null title reaches the client as null.
                    reply.writeString(str);
                    return true;
                }
                case TRANSACTION_getCurrentChapter: {
                    data.enforceInterface(DESCRIPTOR);
                    int index = getCurrentChapter();
                    reply.writeNoException();
                    reply.writeInt(index);
                    return true;
                }
                case TRANSACTION_getFavoriteIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int index = getFavoriteIndex();
                    reply.writeNoException();
                    reply.writeInt(index);
                    return true;
                }
                case TRANSACTION_getJsonVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String str = getJsonVersion();
                    reply.writeNoException();
                    // Marker then string, the order in which the proxy's getJsonVersion reads
                    // them.
                    reply.writeString(str);
                    return true;
                }
                case TRANSACTION_getBookCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String bookCode = getBookCode();
                    reply.writeNoException();
                    // A null code is carried through as null.
                    reply.writeString(bookCode);
                    return true;
                }
                case TRANSACTION_getVersionCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String versionCode = getVersionCode();
                    reply.writeNoException();
                    reply.writeString(versionCode);
                    return true;
                }
                case TRANSACTION_getChapterIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    // Answered by getChapterIndex, not getCurrentChapter; the two are separate
                    // calls.
                    int index = getChapterIndex();
                    reply.writeNoException();
                    reply.writeInt(index);
                    return true;
                }
                case TRANSACTION_showNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    // Void call: the reply holds only the marker.
                    showNotification();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles framework-level codes
                    // and otherwise returns false; that false is what a Proxy sees as an unhandled
                    // call and the trigger for its fallback.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * One-shot registration of the process-wide fallback used by every Proxy after an
         * unhandled transact. For example, setDefaultImpl(a) returns true, and any later call,
         * even with null, throws IllegalStateException. A null argument before any registration
         * stores nothing and returns false, so registration is still possible afterwards.
         */
        public static boolean setDefaultImpl(ABInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ABInterface getDefaultImpl() {
            // Returns the registered fallback or null. Proxies consult it only when transact
            // returns false, never for ordinary calls or RemoteExceptions.
            return Stub.Proxy.sDefaultImpl;
        }

    }

    // No-op implementation
    class Default implements ABInterface {
        @Override
        public IBinder asBinder() {
            // There is no Binder behind this object, so it cannot be sent to another process; it
            // serves only in-process callers such as a fallback given to setDefaultImpl.
            return null;
        }

        /**
         * Ignores the index and does nothing.
         */
        @Override
        public void playChapter(int index) throws RemoteException {
        }

        @Override
        public void playFavorite(int index) throws RemoteException {
        }

        @Override
        public void play() throws RemoteException {
        }

        @Override
        public void pause() throws RemoteException {
        }

        @Override
        public void stop() throws RemoteException {
        }

        @Override
        public void skipForward() throws RemoteException {
        }

        @Override
        public void skipBack() throws RemoteException {
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            // Reports not playing regardless of earlier play calls, since nothing is stored.
            return false;
        }

        @Override
        public boolean isPlayingFavorite() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPrepared() throws RemoteException {
            // Never reports prepared.
            return false;
        }

        @Override
        public void setPlayMode(int playMode) throws RemoteException {
        }

        @Override
        public int getPlayMode() throws RemoteException {
            // Always 0 even after setPlayMode, because setPlayMode stores nothing.
            return 0;
        }

        @Override
        public void setSpeedMode(int speedMode) throws RemoteException {
        }

        @Override
        public int getSpeedMode() throws RemoteException {
            // Always 0, independent of setSpeedMode.
            return 0;
        }

        @Override
        public void setCurrentPosition(int position) throws RemoteException {
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            // Position is always 0.
            return 0;
        }

        @Override
        public int getDuration() throws RemoteException {
            // Duration is always 0.
            return 0;
        }

        @Override
        public void setVersionData(String code, String jsonVersion) throws RemoteException {
        }

        @Override
        public void setBookData(String code, String title) throws RemoteException {
        }

        @Override
        public String getBookTitle() throws RemoteException {
            // Null, so callers reached through a fallback must handle a missing title.
            return null;
        }

        @Override
        public int getCurrentChapter() throws RemoteException {
            // Always 0.
            return 0;
        }

        @Override
        public int getFavoriteIndex() throws RemoteException {
            // Always 0.
            return 0;
        }

        @Override
        public String getJsonVersion() throws RemoteException {
            // Null, like the other string getters here.
            return null;
        }

        @Override
        public String getBookCode() throws RemoteException {
            // Null, unaffected by setBookData.
            return null;
        }

        @Override
        public String getVersionCode() throws RemoteException {
            // Null, unaffected by setVersionData.
            return null;
        }

        @Override
        public int getChapterIndex() throws RemoteException {
            // Always 0.
            return 0;
        }

        @Override
        public void showNotification() throws RemoteException {
        }
    }
}
