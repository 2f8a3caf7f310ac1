package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
   private final IBinder o;
   private final String p;

   protected final Parcel a() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(p);
      return parcel;
   }

   /**
    * Two-way call whose reply is read only to raise any remote exception; both parcels are always
    * recycled.
    */
   protected final void b(int transactionCode, Parcel data) throws RemoteException {
      Parcel parcel = Parcel.obtain();

      try {
         o.transact(transactionCode, data, parcel, 0);
         parcel.readException();
      } finally {
         data.recycle();
         parcel.recycle();
      }
   }

   // One-way call; always uses transaction code 1.
   protected final void c(int transactionCode, Parcel data) {
      try {
         try {
            // One-way: no reply parcel is passed and the call does not wait.
            o.transact(1, data, null, IBinder.FLAG_ONEWAY);
         } finally {
            // The data parcel is recycled even when transact throws.
            data.recycle();
         }
      } catch (Throwable thrown) {
         // This lets checked exceptions such as RemoteException escape a method with no throws
         // clause.
         throw rethrow(thrown);
      }
   }

   protected zaa(IBinder binder, String descriptor) {
      this.o = binder;
      this.p = descriptor;
   }

   public final IBinder asBinder() {
      return o;
   }

   // Rethrows any throwable, checked or not, without wrapping it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
