/*
 * Runnable with no captured state that calls one static MainActivity method when run.
 */
package com.belnetix.campus;

public final class MainActivity$$ExternalSyntheticLambda9 implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$sEhZw8U6o9YdQL7lCpM6VaAFywA();
    }
}
