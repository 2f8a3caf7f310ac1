/*
 * Binder client base class. a() starts a request parcel headed by the interface token, and b()
 * sends it synchronously, checks the reply for a remote exception, and returns the reply, which
 * the caller must read and recycle.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
   private final IBinder o;
   private final String p;

   protected final Parcel a() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(p);
      return parcel;
   }

   /**
    * The data parcel is recycled on every path; the reply is recycled here only when a
    * RuntimeException propagates, such as one raised by readException.
    */
   protected final Parcel b(int transactionCode, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         o.transact(transactionCode, data, reply, 0);
         reply.readException();
      } catch (RuntimeException e) {
         reply.recycle();
         throw e;
      } finally {
         data.recycle();
      }
      return reply;
   }

   // The descriptor argument is ignored; the interface token is always the advertising id service's.
   protected zza(IBinder binder, String descriptor) {
      this.o = binder;
      p = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
   }

   public final IBinder asBinder() {
      return o;
   }
}
