package garnono.jce.util;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * SecureRandom pool implementation. The implementation includes a
 * discovery feature which will search for the first
 * SecureRandom.<i>algo</i> service available in currently installed
 * Providers.
 */
public class SecureRandomPool {


    private int maxCount;
    private int count;
    private List pool;
    /**
     * Resolved once at class load; providers installed later are not searched.
     */
    private static final String prng = getPrngAlgorithm();


    /**
     * Create the new SecureRandom pool. The pool will not have an
     * upper limit: should multiple instances of java.security.SecureRandom
     * be required, this implementation will generate them as needed via
     * the standard SecureRandom factory method.
     */
    public SecureRandomPool() {
        this(0);
    }


    /**
     * Create new SecureRandom pool of the specified size. If the pool is
     * empty and the maximum number of instances is in use,
     * getSecureRandom() will wait for at least one item to be available.
     * If the max pool-size is set to 0, no limit will be set on the pool;
     * in doing so, the SecureRandom factory returns new instances of
     * java.security.SecureRandom whenever the pool is empty.
     *
     * @param maxCount The maximum number of simultaneously used
     *		java.security.SecureRandom allowed, zero indicates no
     *		limit.
     */
    public SecureRandomPool(int maxCount) {
        this.maxCount = maxCount;
        // Capacity only; with maxCount 0 the list still grows without limit.
        pool = new ArrayList((maxCount > 0 ? maxCount : 75));
    }


    /**
     * Obtain a java.security.SecureRandom instance. Use freeSecureRandom(...)
     * to free the instance when its usage is complete. If the pool is empty
     * and the maximum number of instances is in use, the current thread will
     * wait until an instance is available. If the pool is configured for
     * no-limit behaviour and no instance is available, a return value can
     * instantly be obtained.
     *
     * @return SecureRandom instance, this will not be null.
     */
    public SecureRandom getSecureRandom() {

        SecureRandom sr = null;
        while (sr == null) {
            boolean doNew = false;
            synchronized (this) {
                int size = pool.size();
                if (size > 0) {
                    // Taking the last element avoids shifting the list; the most recently freed
                    // instance is reused first.
                    sr = (SecureRandom) pool.remove(size - 1);
                    // count tracks instances handed out, not those resting in the pool.
                    count++;
                }
                else if (maxCount == 0 || count < maxCount) {
                    // Creation runs outside the lock, so the slot is reserved first; otherwise
                    // concurrent callers could all pass the limit check before any instance
                    // exists.
                    doNew = true;
                    count++;
                }
                 else {
                    try {
                        // wait() releases the monitor until freeSecureRandom() notifies; an
                        // interrupt only ends this wait, and the loop checks again.
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }

            if (doNew) {
                try {
                    sr = SecureRandom.getInstance(prng);
                } catch (NoSuchAlgorithmException nsae) {
                    /* prng should have a valid value unless the SecureRandom
                     * algorithm has been uninstalled during execution. In
                     * that case the reserved slot is released and the failure
                     * is thrown, as prng is never discovered again.
                     */
                    nsae.printStackTrace();
                    synchronized (this) {
                        count--;
                        notifyAll();
                    }
                    throw new ProviderException(nsae);
                }
            }

        }
        return sr;
    }


    /**
     * Return the specified SecureRandom instance into the pool for
     * re-usage by later calls. The caller should release all
     * references to the sr object. Waiting threads will
     * receive a notification that an instance is available.
     *
     * @param sr the SecureRandom instance.
     */
    synchronized public void freeSecureRandom(SecureRandom sr) {
        if (sr != null) {
            pool.add(sr);
            count--;
            // All waiters wake, and each one re-checks the pool inside its own loop.
            notifyAll();
        }
    }


    /**
     * Discover the first available SecureRandom algorithm at the
     * point where this class is loaded.
     *
     * @return the algorithm as would be useful for passing to
     * 	SecureRandom.getInstance(...), this may be null if no
     *	services exist.
     */
    private static String getPrngAlgorithm() {
        Provider provs [] = Security.getProviders();
        for (int i=0; i<provs.length; i++) {
            for (Enumeration e = provs[i].propertyNames(); e.hasMoreElements();) {
                String propName = (String) e.nextElement();
                // The space test skips attribute entries of the form "SecureRandom.<alg>
                // <attribute>", so only plain service entries match.
                if (propName.startsWith("SecureRandom.") && propName.indexOf(' ') < 0) {
                    // The first dot ends the type prefix, so "SecureRandom.SHA1PRNG" gives
                    // "SHA1PRNG".
                    int index = propName.indexOf(".", 0);
                    return propName.substring(index + 1);
                }
            }
        }
        return null;
    }


}
