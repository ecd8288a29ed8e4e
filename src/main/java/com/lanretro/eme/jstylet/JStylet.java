package com.lanretro.eme.jstylet;

import android.os.Build;

import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * JStylet is a library to permit method replacement at runtime.
 * <br>
 * It replaces a target method with a wrapper method; the swap also involves a
 * fake method declared alongside the wrapper.
 */
public final class JStylet {

    /**
     * Private data structure to hold the three methods needed to perform a swap.
     */
    private static final class MethodsToSwap {
        public Method target;
        public Method wrapper;
        public Method fake;

        public MethodsToSwap(final Method target, final Method wrapper,
                final Method fake) {
            this.target = target;
            this.wrapper = wrapper;
            this.fake = fake;
        }
    }

    /**
     * Tag for reporting messages to logcat.
     */
    private static final String LOG_TAG = "jstylet";

    /**
     * Created eagerly, so the constructor, including the native library load, runs when this class
     * is initialized. A load failure surfaces there, not in hotswap.
     */
    private static final JStylet INSTANCE = new JStylet();
    /**
     * Keys are Method.toGenericString() values. They are only added, never removed, so a recorded
     * method stays blocked for the life of the process.
     */
    private Set<String> _modifiedMethods;
    /**
     * Holds declaring-class names of recorded target and fake methods. hotswapOneClass rejects any
     * wrapper class found here.
     */
    private Set<String> _modifiedClasses;
    private final int _apiVersion;
    private final int _vmVersion;

    /**
     * Get the default JStylet swapping helper.
     *
     * @return the default JStylet swapping helper, not null
     */
    public static JStylet getDefault() {
        return INSTANCE;
    }

    /**
     * Build a new JStylet helper.
     */
    private JStylet() {
        _modifiedMethods = new HashSet<String>();
        _modifiedClasses = new HashSet<String>();
        _apiVersion = Build.VERSION.SDK_INT;

        // Map the VM version string to a numeric code that is handed to the
        // native swapping code.
        String vmVersionString = System.getProperty("java.vm.version", "unsupported");
        // The prefixes end in a dot, so "1.20" does not match "1.2.". Examples: "1.6.0" gives 160,
        // "2.1.0" gives 200, and a missing property ("unsupported") gives 999.
        if (vmVersionString.startsWith("1.2.")) {
            _vmVersion = 120;
        } else if (vmVersionString.startsWith("1.4.")
                || vmVersionString.startsWith("1.5.")) {
            _vmVersion = 140;
        } else if (vmVersionString.startsWith("1.6.")) {
            _vmVersion = 160;
        } else if (vmVersionString.startsWith("2.")) {
            _vmVersion = 200;
        }
        else {
            // Unknown VM version.
            _vmVersion = 999;
        }

        // The library name reuses LOG_TAG ("jstylet"), so changing the tag changes which library
        // is loaded.
        System.loadLibrary(LOG_TAG);
    }

    /**
     * Perform method-swapping.
     * <br>
     * The three methods are checked for compatibility before the native swap
     * is requested:
     * <ul>
     * <li>None of them may have been used before as a target or fake method.</li>
     * <li>None of them may be abstract or native.</li>
     * <li>The fake method must be private or static.</li>
     * <li>All of them must be static, or all of them non-static.</li>
     * <li>Return and parameter types must match, except that a non-primitive
     * type of the target method may be matched by Object.</li>
     * <li>Declared exceptions must be identical.</li>
     * </ul>
     *
     * @param original the method to replace, not null
     * @param wrapper the method to use in place of original, not null
     * @param fake the fake method that takes part in the swap, not null
     * @throws JStyletException if swapping fails
     */
    public synchronized void hotswap(final Method original, final Method wrapper,
            final Method fake) throws JStyletException {
        // Make sure that the caller isn't swapping a method that has already
        // taken part in a swap.
        checkIfAlreadyUsed(original);
        // The wrapper is checked but never recorded. It is rejected only if it was earlier a
        // target or fake.
        checkIfAlreadyUsed(wrapper);
        checkIfAlreadyUsed(fake);

        // Abstract methods can't be swapped.
        dontAllowModifier(original, Modifier.ABSTRACT);
        dontAllowModifier(wrapper, Modifier.ABSTRACT);
        dontAllowModifier(fake, Modifier.ABSTRACT);

        // Native methods can't be swapped either.
        dontAllowModifier(original, Modifier.NATIVE);
        dontAllowModifier(wrapper, Modifier.NATIVE);
        dontAllowModifier(fake, Modifier.NATIVE);

        // The fake method must be private or static.
        if (!Modifier.isPrivate(fake.getModifiers()) && !Modifier.isStatic(fake.getModifiers())) {
            throw new JStyletException(String.format("The fake method %s must be "
                    + "private or static.", fake.toGenericString()));
        }

        // We swap only static with static, and non-static with non-static.
        if (Modifier.isStatic(original.getModifiers()) != Modifier.isStatic(wrapper.getModifiers())
                || Modifier.isStatic(original.getModifiers()) != Modifier.isStatic(fake.getModifiers())) {
            throw new JStyletException("All of the methods being swapped need "
                    + "to be static or non-static.");
        }

        // Check that return types are compatible. They have to be equal, except
        // that the wrapper or fake method may return Object where the original
        // method returns a non-primitive type.
        Class<?> originalReturn = original.getReturnType();
        final Class<?> wrapperReturn = wrapper.getReturnType();
        final Class<?> fakeReturn = fake.getReturnType();

        // Example: original String with wrapper Object passes, original int with wrapper Integer
        // fails, and original Object with wrapper String fails. void counts as primitive, so void
        // must match exactly.
        if (!(originalReturn.equals(wrapperReturn))
                && (originalReturn.isPrimitive() || !wrapperReturn.equals(Object.class))) {
            throw new JStyletException(String.format("The target method and the wrapper method have different return types: %s and %s",
                    original.getReturnType().getName(), wrapper.getReturnType().getName()));
        }

        if (!(originalReturn.equals(fakeReturn))
                && (originalReturn.isPrimitive() || !fakeReturn.equals(Object.class))) {
            throw new JStyletException(String.format("The target method and the fake method have different return types: %s and %s",
                    original.getReturnType().getName(), fake.getReturnType().getName()));
        }

        // Similarly, check that the parameters match up.
        final Class<?>[] originalParams = original.getParameterTypes();
        final Class<?>[] wrapperParams = wrapper.getParameterTypes();
        final Class<?>[] fakeParams = fake.getParameterTypes();
        // Lengths are compared first so the loop below can index all three arrays with the same i.
        if (originalParams.length != wrapperParams.length) {
            throw new JStyletException(String.format("The target method and the wrapper method have different parameter types: %s and %s",
                    Arrays.toString(originalParams), Arrays.toString(wrapperParams)));
        }

        if (originalParams.length != fakeParams.length) {
            throw new JStyletException(String.format("The target method and the fake method have different parameter types: %s and %s",
                    Arrays.toString(originalParams), Arrays.toString(fakeParams)));
        }

        for (int i = 0; i < originalParams.length; i++) {
            // Each parameter type has to be equal, or Object in place of a
            // non-primitive type.
            if (!(originalParams[i].equals(wrapperParams[i]))
                    && (originalParams[i].isPrimitive() || !wrapperParams[i].equals(Object.class))) {
                throw new JStyletException(String.format("The target method and the wrapper method have different parameter types: %s and %s",
                        Arrays.toString(originalParams), Arrays.toString(wrapperParams)));
            }
            if (!(originalParams[i].equals(fakeParams[i]))
                    && (originalParams[i].isPrimitive() || !fakeParams[i].equals(Object.class))) {
                throw new JStyletException(String.format("The target method and the fake method have different parameter types: %s and %s",
                        Arrays.toString(originalParams), Arrays.toString(fakeParams)));
            }
        }
        
        // Arrays.equals is order-sensitive: the same exceptions declared in a different order are
        // rejected.
        if (!Arrays.equals(original.getExceptionTypes(), wrapper.getExceptionTypes())) {
            throw new JStyletException(String.format("The target method and the "
                    + "wrapper method have different declared exceptions: %s and %s",
                    Arrays.toString(original.getExceptionTypes()),
                    Arrays.toString(wrapper.getExceptionTypes())));
        }

        if (!Arrays.equals(original.getExceptionTypes(), fake.getExceptionTypes())) {
            throw new JStyletException(String.format("The target method and the "
                    + "fake method have different declared exceptions: %s and %s",
                    Arrays.toString(original.getExceptionTypes()),
                    Arrays.toString(fake.getExceptionTypes())));
        }

        // Time to actually ask for the swapping to take place.
        hotswapMethod(original, wrapper, fake, _vmVersion, _apiVersion);
        // This is reached only if the native call returned without throwing, so a failed swap
        // leaves both sets unchanged.
        _modifiedMethods.add(original.toGenericString());
        _modifiedMethods.add(fake.toGenericString());
        // In the annotation path the fake is declared in the wrapper class, so each wrapper class
        // can be passed to hotswap only once.
        _modifiedClasses.add(original.getDeclaringClass().getName());
        _modifiedClasses.add(fake.getDeclaringClass().getName());
    }

    /**
     * Perform method swapping for one or more classes.
     * <br>
     * Each class must carry the {@link JStyletWrapper} annotation and have at
     * least one method annotated with {@link JStyletWrapMethod}. For each such
     * method, the target method is looked up in the wrapped class and the fake
     * method in the wrapper class, and the three are passed to hotswap.
     *
     * @param wrapperClasses the wrapper classes; may be null or empty, in which
     * case nothing happens
     * @throws JStyletException if swapping fails
     */
    public synchronized void hotswap(final Class<?>... wrapperClasses) throws JStyletException {

        // A null array returns at once; an empty array simply runs no iterations.
        if (wrapperClasses == null) {
            return;
        }

        // Classes are handled in order with no rollback. If a later class fails, earlier classes
        // stay swapped.
        for (Class<?> clazz : wrapperClasses) {
            hotswapOneClass(clazz);
        }
    }

    /**
     * Swaps all of the annotated methods in a given class.
     * 
     * @param wrapperClass the class to apply
     * @throws JStyletException if swapping fails
     */
    private void hotswapOneClass(final Class<?> wrapperClass) throws JStyletException {
        if (_modifiedClasses.contains(wrapperClass.getName())) {
            throw new JStyletException(String.format("Class %s can't be passed to "
                    + "hotswap() because one of its methods has already been "
                    + "swapped.",
                    wrapperClass.getName()));
        }
        JStyletWrapper wrapper = wrapperClass.getAnnotation(JStyletWrapper.class);
        if (wrapper == null) {
            throw new JStyletException(String.format("Class %s doesn't have the %s "
                    + "annotation.", wrapperClass.getName(),
                    JStyletWrapper.class.getName()));
        }

        // Use the superclass as the target class; this assumes that the wrapper
        // class extends/inherits from the wrapped class. However, if the wrapper
        // specifies a replacement target class, use that instead.
        Class<?> originalClass = wrapperClass.getSuperclass();
        // The default "" means the superclass is used.
        if (wrapper.wrappedClass().length() > 0) {
            try {
                // Class.forName(String) resolves with the class loader that defined JStylet.
                originalClass = Class.forName(wrapper.wrappedClass());
            } catch (ClassNotFoundException e) {
                throw new JStyletException(String.format("The specified target "
                        + "class, \"%s\", could not be found.",
                        wrapper.wrappedClass()), e);
            }
        }

        // All lookups finish before any swap. A missing target or fake therefore throws before
        // this class changes anything.
        List<MethodsToSwap> methodsToSwap = new ArrayList<MethodsToSwap>();
        // getDeclaredMethods includes private methods but not inherited ones, so wrapper methods
        // must be declared in this class itself.
        for (Method wrapperMethod : wrapperClass.getDeclaredMethods()) {
            JStyletWrapMethod wrapperMethodAnnotation = wrapperMethod.getAnnotation(JStyletWrapMethod.class);

            // If this method isn't a wrapper, skip it. We're looking for wrappers.
            if (wrapperMethodAnnotation == null) {
                continue;
            }
            // The lookup uses the wrapper's exact parameter types. A wrapper taking Object
            // therefore finds a target declared with Object, not one declared with String.
            Method originalMethod = lookupMethod(originalClass,
                    wrapperMethodAnnotation.wrappedMethod(),
                    wrapperMethod.getParameterTypes());
            // The fake is named by originalMethod() and must be declared in the wrapper class
            // itself.
            Method fakeMethod = lookupMethod(wrapperClass,
                    wrapperMethodAnnotation.originalMethod(),
                    wrapperMethod.getParameterTypes());
            methodsToSwap.add(new MethodsToSwap(originalMethod, wrapperMethod, fakeMethod));
        }
        if (methodsToSwap.isEmpty()) {
            throw new JStyletException(String.format("No %s annotations were "
                    + "found on any of the methods in class %s.",
                    JStyletWrapMethod.class.getName(),
                    wrapperClass.getName()));
        }
        for (MethodsToSwap m : methodsToSwap) {
            // A failure here leaves the earlier pairs from this class already swapped.
            hotswap(m.target, m.wrapper, m.fake);
        }
    }

    /**
     * Determine whether the given method has already been used for method
     * swapping. Target and fake methods are recorded after a swap and may not
     * take part in another one.
     *
     * @param m a method to search for, not null
     * @throws JStyletException if the method has already been marked as in use
     */
    private void checkIfAlreadyUsed(final Method m) throws JStyletException {
        // toGenericString includes modifiers, declaring class, name and parameter types. Overloads
        // are therefore tracked separately.
        if (_modifiedMethods.contains(m.toGenericString())) {
            throw new JStyletException(String.format("The method \"%s\" has "
                    + "already been a target method or a fake method in method "
                    + "swapping. It may not participate in method swapping again.",
                    m.toGenericString()));
        }
    }

    /**
     * Find a method declared in a class by name and parameter types.
     *
     * @param target class to find the method in, not null
     * @param name the name of the method to find, not null
     * @param params the parameter types of the method to find, not null
     * @return the method found; not null
     * @throws JStyletException if the method is not found
     */
    private Method lookupMethod(final Class<?> target, final String name,
            final Class<?>[] params) throws JStyletException {
        try {
            // Only methods declared directly in target are found; inherited methods give
            // NoSuchMethodException.
            return target.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new JStyletException(String.format("The method named %s with "
                    + "parameter types %s could not be found in class %s.",
                    name, Arrays.toString(params), target.getName()), e);
        }
    }

    /**
     * Check whether a method has a given modifier flag (abstract, native, ...),
     * and throw an error if so.
     *
     * @param method to search, not null
     * @param modifier a modifier flag
     * @throws JStyletException if the method has the modifier.
     *
     * @see java.lang.reflect.Modifier
     */
    private void dontAllowModifier(final Method method, final int modifier)
            throws JStyletException {
        // Any single bit shared with the mask triggers the error.
        if ((method.getModifiers() & modifier) != 0) {
            throw new JStyletException(String.format("The method %s may not be "
                    + "swapped because it is %s.", method.toGenericString(),
                    Modifier.toString(modifier)));
        }
    }

    /**
     * Put the requested method swaps into effect.
     */
    public synchronized void putSwapsIntoEffect() {
        // Swaps requested through hotswap are handed to native code there; this call asks the
        // native side to apply them.
        makeEffective();
    }

    /**
     * vmVersion is the code computed in the constructor; apiVersion is Build.VERSION.SDK_INT.
     */
    private static native void hotswapMethod(Method target, Method wrapper,
            Method fake, int vmVersion, int apiVersion) throws JStyletException;

    private static native void makeEffective();
}
