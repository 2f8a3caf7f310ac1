/*
 * Declares two ways to build an ExecutorService from a ThreadFactory and int settings.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

interface zam {
   ExecutorService zac(int i, ThreadFactory threadFactory, int i2);

   ExecutorService zaa(ThreadFactory threadFactory, int i);
}
