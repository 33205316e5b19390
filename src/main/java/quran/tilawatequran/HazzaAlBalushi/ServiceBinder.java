package quran.tilawatequran.HazzaAlBalushi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Check get() for null on every use, since the service may already be gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
