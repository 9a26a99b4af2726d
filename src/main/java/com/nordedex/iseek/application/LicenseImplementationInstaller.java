/*
 * Hands a license implementation to License through License's declared setLicenseImplementation
 * method, which takes the implementation object plus seven Method handles instead of an interface
 * type. installLicenseImplementation looks up each handle on the implementation's concrete class
 * by name and parameter types and opens it with setAccessible. It then passes all the handles in a
 * fixed order and only afterwards calls initAfterBeingSet. A reflective failure in lookup, access
 * or invocation surfaces as a RuntimeException.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

/**
 * Installs a license implementation into {@link License} via reflection.
 */
public class LicenseImplementationInstaller {

    /**
     * These are the methods installLicenseImplementation looks up by name. Renaming any of them,
     * or changing a parameter type, makes installation fail with a NoSuchMethodException at run
     * time rather than at compile time.
     */
    public static interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
        public void addLicenseTypeChangeListener(SimpleListener listener);
        public void removeLicenseTypeChangeListener(SimpleListener listener);
        public void addWeakLicenseTypeChangeListener(SimpleListener listener);
        public void removeWeakLicenseTypeChangeListener(SimpleListener listener);
        public boolean isProVersion();
        public boolean isCommercialUser();
        public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean ignoreTrial);
        public void initAfterBeingSet();
    }

    public static void installLicenseImplementation(LicenseImplementation implementation) {
        try {
            // The parameter types must match the declared signature exactly: one Object followed
            // by seven Method parameters.
            Method setLicenseImplementationMethod = License.class.getDeclaredMethod("setLicenseImplementation", new Class[]{
                    Object.class,       // The implementation
                    Method.class,     // SimpleListener add
                    Method.class,     // SimpleListener remove
                    Method.class,     // SimpleListener weak add
                    Method.class,     // SimpleListener weak remove
                    Method.class,     // is pro version
                    Method.class,     // is plugin licence active
                    Method.class      // is commercial user
            });

            setLicenseImplementationMethod.setAccessible(true);

            // getDeclaredMethod on the runtime class only finds methods declared by that class
            // itself. Each interface method must therefore be implemented directly in the concrete
            // class, not inherited from a superclass.
            Class<?> implClass = implementation.getClass();

            Method addLicenseTypeChangeListener = implClass.getDeclaredMethod("addLicenseTypeChangeListener", new Class[] {SimpleListener.class});
            addLicenseTypeChangeListener.setAccessible(true);

            Method removeLicenseTypeChangeListener = implClass.getDeclaredMethod("removeLicenseTypeChangeListener", new Class[] {SimpleListener.class});
            removeLicenseTypeChangeListener.setAccessible(true);

            Method addWeakListener = implClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakListener.setAccessible(true);

            Method removeWeakListener = implClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakListener.setAccessible(true);

            Method isProVersionMethod = implClass.getDeclaredMethod("isProVersion");
            isProVersionMethod.setAccessible(true);

            // Boolean.TYPE matches the primitive boolean parameter; looking up Boolean.class would
            // not find the method.
            Method isPluginLicenseActive = implClass.getDeclaredMethod("isPluginLicenseActive", new Class[]{GeneiousPlugin.class, License.PluginLicense.class, Boolean.TYPE});
            isPluginLicenseActive.setAccessible(true);

            Method isCommericalUserMethod = implClass.getDeclaredMethod("isCommercialUser");
            isCommericalUserMethod.setAccessible(true);


            // The method is static, so the receiver is null. The handles go in the lookup's
            // parameter order, with isPluginLicenseActive before isCommercialUser, which differs
            // from the interface's declaration order.
            setLicenseImplementationMethod.invoke(null, implementation,
                    addLicenseTypeChangeListener, removeLicenseTypeChangeListener,
                    addWeakListener, removeWeakListener,
                    isProVersionMethod, isPluginLicenseActive,
                    isCommericalUserMethod);
            // Runs only after setLicenseImplementation has returned without throwing. An exception
            // from initAfterBeingSet itself propagates unwrapped.
            implementation.initAfterBeingSet();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }

}
