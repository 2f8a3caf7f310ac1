/*
 * Builds executors. zac creates a pool with i core and i maximum threads over an unbounded queue,
 * so the pool never grows past i threads, and lets even core threads exit after 60 idle seconds.
 * The pool is wrapped so that callers cannot reconfigure it, and zaa asks zac for a single thread.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import executor.Marker;

final class zao implements zam {
   @Override
   public final ExecutorService zac(int i, ThreadFactory threadFactory, int i2) {
      ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
      threadPoolExecutor.allowCoreThreadTimeOut(true);
      return Executors.unconfigurableExecutorService(threadPoolExecutor);
   }

   @Override
   public final ExecutorService zaa(ThreadFactory threadFactory, int i) {
      return this.zac(1, threadFactory, 1);
   }

   zao(Marker marker) {
   }
}
