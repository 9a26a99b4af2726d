/*
 * Builds, at run time from hand-written class file bytes, a public subclass of a plugin document
 * class whose chosen methods forward to matching methods of an annotated document. create asks
 * getProxyClass for that subclass and makes instances tied to an owner. getProxyClass checks that
 * the document class can be subclassed and pairs owner methods with plugin methods they can
 * override. It then reuses a class already made for the same class and method set, or writes one
 * with classBytes and defines it in a fresh loader. Each generated method packs its arguments into
 * an array and calls dispatch with its owner field and a key, and dispatch finds the owner method
 * in targets under that key. When no subclass can be made, a plain instance is created and its
 * owner kept in a weak map, and getContainingDocument reads the owner back from either kind.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the plugin document instance an annotated document loads its XML into: an instance of a
 * subclass generated at run time, "DynGeneratedClass_&lt;document class&gt;_&lt;n&gt;", whose
 * methods named like the given methods of the annotated document (its name, description...) call
 * the annotated document instead. The instance remembers its annotated document
 * (DocumentUtilities.getAnnotatedPluginDocumentThatContains). A class that can't be subclassed
 * (final, not public, no public no-argument constructor) gets a plain instance.
 */
public class DocumentProxyFactory {
    /**
     * Used both to name generated classes and, in getContainingDocument, to recognise their
     * instances.
     */
    static final String PREFIX = "DynGeneratedClass_";
    /**
     * A public field, so create and getContainingDocument can reach it with getField.
     */
    private static final String OWNER_FIELD = "annotatedDocument";
    /**
     * Must match the parameter and return types of dispatch, since the generated code calls it
     * with invokestatic.
     */
    private static final String DISPATCH_DESCRIPTOR = "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * Gives each generated class its own name, because one document class can get several classes
     * for different method sets.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    /** Generated class by document class and overridden-method set. */
    private static final Map<String, Class> generated = new ConcurrentHashMap<String, Class>();
    /** The annotated-document method each generated method calls, by key "class|name|descriptor". */
    private static final Map<String, Method> targets = new ConcurrentHashMap<String, Method>();
    /** Annotated documents of plain (not generated) instances. */
    private static final Map<PluginDocument, AnnotatedPluginDocument> plainInstances =
            Collections.synchronizedMap(new WeakHashMap<PluginDocument, AnnotatedPluginDocument>());

    private DocumentProxyFactory() {
    }

    /**
     * @param documentClass a public class with a public no-argument constructor
     * @param overriddenMethods public methods of the owner's class that stand for the plugin's
     * @param owner the annotated document the new instance belongs to
     */
    public static Object create(Class<? extends PluginDocument> documentClass, Method[] overriddenMethods, AnnotatedPluginDocument owner) {
        try {
            // A null result means the class can't be subclassed.
            Class proxyClass = getProxyClass(documentClass, overriddenMethods);
            if (proxyClass == null) {
                PluginDocument document = documentClass.getConstructor().newInstance();
                // WeakHashMap holds its keys weakly.
                plainInstances.put(document, owner);
                return document;
            }
            Object document = proxyClass.getConstructor().newInstance();
            // The owner is set only after the constructor has run.
            proxyClass.getField(OWNER_FIELD).set(document, owner);
            return document;
        } catch (InvocationTargetException e) {
            // Reports the exception the constructor threw rather than the reflection wrapper.
            throw new RuntimeException("Could not create " + documentClass.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + documentClass.getName() + ": " + e, e);
        }
    }

    /** @return the annotated document a created instance belongs to, or null */
    public static AnnotatedPluginDocument getContainingDocument(PluginDocument document) {
        if (document == null) {
            return null;
        }
        // Only generated classes carry the owner field; any other instance is looked up in
        // plainInstances.
        if (document.getClass().getName().startsWith(PREFIX)) {
            try {
                return (AnnotatedPluginDocument) document.getClass().getField(OWNER_FIELD).get(document);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return plainInstances.get(document);
    }

    /** Called by the generated methods: runs the owner's method for key with the arguments. */
    public static Object dispatch(Object owner, String key, Object[] arguments) throws Throwable {
        // Keys are made in getProxyClass as generated class name, method name and descriptor, so
        // each generated class has its own entries.
        Method target = targets.get(key);
        try {
            return target.invoke(owner, arguments);
        } catch (InvocationTargetException e) {
            // Unwrapping makes the caller of the generated method see the owner method's own
            // exception.
            throw e.getCause();
        }
    }

    private static Class getProxyClass(Class<? extends PluginDocument> documentClass, Method[] overriddenMethods) {
        int modifiers = documentClass.getModifiers();
        // Non-static member classes are refused because their constructors need an enclosing
        // instance.
        if (Modifier.isFinal(modifiers) || !Modifier.isPublic(modifiers) || documentClass.isInterface()
                || (documentClass.isMemberClass() && !Modifier.isStatic(modifiers))) {
            return null;
        }
        try {
            // getConstructor finds only public constructors, so a class without a public
            // no-argument one ends at the catch and returns null.
            Constructor c = documentClass.getConstructor();
            if (!Modifier.isPublic(c.getModifiers())) {
                return null;
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
        // the plugin's methods that the owner's methods stand in for
        Map<Method, Method> overrides = new LinkedHashMap<Method, Method>();
        for (Method ownerMethod : overriddenMethods) {
            try {
                // getMethod looks at public methods, inherited ones included; an owner method with
                // no plugin counterpart is skipped by the catch below.
                Method pluginMethod = documentClass.getMethod(ownerMethod.getName(), ownerMethod.getParameterTypes());
                // Skipped: final or static methods, which can't be overridden; return types that
                // can't hold the owner's result, which would fail the checkcast; and primitive
                // types, since the generated code only loads, stores and returns references.
                if (Modifier.isFinal(pluginMethod.getModifiers()) || Modifier.isStatic(pluginMethod.getModifiers())
                        || !pluginMethod.getReturnType().isAssignableFrom(ownerMethod.getReturnType())
                        || hasPrimitives(pluginMethod)) {
                    continue;
                }
                // LinkedHashMap keeps the order of overriddenMethods, so the key and the method
                // order in the class stay the same for the same input.
                overrides.put(pluginMethod, ownerMethod);
            } catch (NoSuchMethodException ignored) {
            }
        }
        // For example "a.Seq|getName()Ljava/lang/String;"; the same class with the same overrides
        // gets the same key and reuses its class.
        StringBuilder key = new StringBuilder(documentClass.getName());
        for (Method m : overrides.keySet()) {
            key.append('|').append(m.getName()).append(descriptor(m));
        }
        Class existing = generated.get(key.toString());
        if (existing != null) {
            return existing;
        }
        // The check is repeated under the lock so two threads asking at once don't define two
        // classes for one key.
        synchronized (generated) {
            existing = generated.get(key.toString());
            if (existing != null) {
                return existing;
            }
            String name = PREFIX + documentClass.getName() + "_" + counter.incrementAndGet();
            List<String[]> methods = new ArrayList<String[]>();
            for (Map.Entry<Method, Method> entry : overrides.entrySet()) {
                Method m = entry.getKey();
                String targetKey = name + "|" + m.getName() + descriptor(m);
                // The target is stored before the class exists, so the first generated call always
                // finds it.
                targets.put(targetKey, entry.getValue());
                methods.add(new String[]{m.getName(), descriptor(m), targetKey});
            }
            byte[] bytes;
            try {
                bytes = classBytes(name.replace('.', '/'), documentClass.getName().replace('.', '/'), methods);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // A class from the bootstrap loader has a null loader, so this class's loader is used
            // instead.
            ClassLoader parent = documentClass.getClassLoader() != null ? documentClass.getClassLoader() : DocumentProxyFactory.class.getClassLoader();
            // Each generated class is defined in its own loader.
            Class proxy = new GeneratedClassLoader(parent).define(name, bytes);
            generated.put(key.toString(), proxy);
            return proxy;
        }
    }

    private static boolean hasPrimitives(Method m) {
        // Void returns are allowed: the generated code pops the result and returns nothing.
        if (m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
            return true;
        }
        for (Class p : m.getParameterTypes()) {
            if (p.isPrimitive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a JVM method descriptor, e.g. a method taking a String and returning Object gives
     * "(Ljava/lang/String;)Ljava/lang/Object;".
     */
    private static String descriptor(Method m) {
        StringBuilder d = new StringBuilder("(");
        for (Class p : m.getParameterTypes()) {
            d.append(typeDescriptor(p));
        }
        return d.append(')').append(typeDescriptor(m.getReturnType())).toString();
    }

    private static String typeDescriptor(Class c) {
        if (c == void.class) return "V";
        // Class.getName of an array is already in descriptor form, e.g. "[Ljava.lang.String;", so
        // only the dots change; primitives other than void never reach here because hasPrimitives
        // filters them.
        if (c.isArray()) return c.getName().replace('.', '/');
        return "L" + c.getName().replace('.', '/') + ";";
    }

    private static final class GeneratedClassLoader extends ClassLoader {
        GeneratedClassLoader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    // ---- class file writing (version 52, no branches, so no stack map frames are needed) ----

    private static final class ConstantPool {
        /**
         * Holds the entries in the order they were added; classBytes writes it out whole after
         * every entry exists.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        /**
         * Keys carry a kind prefix ("U", "C", "S", ...) so the same text used for two kinds of
         * entry gets two entries.
         */
        final Map<String, Integer> indices = new LinkedHashMap<String, Integer>();
        /**
         * Constant pool indices start at 1; after n entries next is n + 1, which is the count the
         * class file header expects.
         */
        int next = 1;

        int utf8(String s) throws IOException {
            Integer i = indices.get("U" + s);
            if (i == null) {
                out.writeByte(1);
                // writeUTF writes a two-byte length and then modified UTF-8, the form a class
                // file's UTF-8 entry uses.
                out.writeUTF(s);
                i = next++;
                indices.put("U" + s, i);
            }
            return i;
        }

        int classRef(String internalName) throws IOException {
            int nameIndex = utf8(internalName);
            // Class and string entries take one operand; -1 tells entry to write only one.
            return entry("C" + internalName, 7, nameIndex, -1);
        }

        int string(String s) throws IOException {
            int index = utf8(s);
            return entry("S" + s, 8, index, -1);
        }

        int nameAndType(String name, String descriptor) throws IOException {
            int n = utf8(name);
            int d = utf8(descriptor);
            return entry("N" + name + descriptor, 12, n, d);
        }

        int fieldRef(String owner, String name, String descriptor) throws IOException {
            int c = classRef(owner);
            int nt = nameAndType(name, descriptor);
            return entry("F" + owner + name + descriptor, 9, c, nt);
        }

        int methodRef(String owner, String name, String descriptor) throws IOException {
            int c = classRef(owner);
            int nt = nameAndType(name, descriptor);
            return entry("M" + owner + name + descriptor, 10, c, nt);
        }

        /**
         * Returns the existing index when the key has been seen, otherwise writes the tag and one
         * or two 16-bit indices.
         */
        private int entry(String key, int tag, int a, int b) throws IOException {
            Integer i = indices.get(key);
            if (i == null) {
                out.writeByte(tag);
                out.writeShort(a);
                if (b >= 0) {
                    out.writeShort(b);
                }
                i = next++;
                indices.put(key, i);
            }
            return i;
        }
    }

    /** @param methods each {name, descriptor, dispatch key} */
    private static byte[] classBytes(String name, String superName, List<String[]> methods) throws IOException {
        ConstantPool pool = new ConstantPool();
        // All constants the constructor and the field need are added first; the per-method ones
        // are added while the methods are written.
        int thisClass = pool.classRef(name);
        int superClass = pool.classRef(superName);
        int ownerField = pool.fieldRef(name, OWNER_FIELD, "Ljava/lang/Object;");
        int superInit = pool.methodRef(superName, "<init>", "()V");
        int dispatch = pool.methodRef(DocumentProxyFactory.class.getName().replace('.', '/'), "dispatch", DISPATCH_DESCRIPTOR);
        int objectClass = pool.classRef("java/lang/Object");
        int codeName = pool.utf8("Code");

        ByteArrayOutputStream methodBytes = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(methodBytes);
        // constructor: super()
        m.writeShort(0x0001);
        m.writeShort(pool.utf8("<init>"));
        m.writeShort(pool.utf8("()V"));
        m.writeShort(1);
        // The constructor uses only this, so a stack and locals size of 1 is enough.
        writeCode(m, codeName, 1, 1, new byte[]{0x2a, (byte) 0xb7, (byte) (superInit >> 8), (byte) superInit, (byte) 0xb1});
        for (String[] method : methods) {
            String descriptor = method[1];
            // For example "(Ljava/lang/String;[I)Ljava/lang/Object;" gives two parameters and the
            // return type "Ljava/lang/Object;".
            List<String> parameters = parameterDescriptors(descriptor);
            String returnType = descriptor.substring(descriptor.indexOf(')') + 1);
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            code.write(0x2a);                                        // aload_0
            code.write(0xb4);                                        // getfield owner
            code.write(ownerField >> 8);
            code.write(ownerField);
            // Each method gets its own dispatch key as a string constant.
            int key = pool.string(method[2]);
            code.write(0x13);                                        // ldc_w key
            code.write(key >> 8);
            code.write(key);
            code.write(0x11);                                        // sipush count
            code.write(parameters.size() >> 8);
            code.write(parameters.size());
            code.write(0xbd);                                        // anewarray Object
            code.write(objectClass >> 8);
            code.write(objectClass);
            // Every parameter is a reference and takes one local slot, so parameter i sits in slot
            // i + 1 after this in slot 0.
            for (int i = 0; i < parameters.size(); i++) {
                code.write(0x59);                                    // dup
                code.write(0x11);                                    // sipush i
                code.write(i >> 8);
                code.write(i);
                code.write(0x19);                                    // aload i + 1
                code.write(i + 1);
                code.write(0x53);                                    // aastore
            }
            code.write(0xb8);                                        // invokestatic dispatch
            code.write(dispatch >> 8);
            code.write(dispatch);
            // The dispatch result is discarded for void methods.
            if (returnType.equals("V")) {
                code.write(0x57);                                    // pop
                code.write(0xb1);                                    // return
            } else {
                // A class constant takes the plain internal name, e.g. "Ljava/lang/String;"
                // becomes "java/lang/String", while an array type keeps its full descriptor.
                String checked = returnType.startsWith("[") ? returnType : returnType.substring(1, returnType.length() - 1);
                int cast = pool.classRef(checked);
                code.write(0xc0);                                    // checkcast
                code.write(cast >> 8);
                code.write(cast);
                code.write(0xb0);                                    // areturn
            }
            m.writeShort(0x0001);
            m.writeShort(pool.utf8(method[0]));
            m.writeShort(pool.utf8(descriptor));
            m.writeShort(1);
            // At most six values are on the stack at once (owner, key, array, its copy, index,
            // argument), which the 7 covers; locals are this plus one slot per parameter.
            writeCode(m, codeName, 7, 1 + parameters.size(), code.toByteArray());
        }
        // These two entries must exist before the pool is written out below, since nothing is
        // added after that.
        int fieldName = pool.utf8(OWNER_FIELD);
        int fieldDescriptor = pool.utf8("Ljava/lang/Object;");

        ByteArrayOutputStream classBytes = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(classBytes);
        c.writeInt(0xCAFEBABE);
        // Minor version 0, then major version 52.
        c.writeShort(0);
        c.writeShort(52);
        c.writeShort(pool.next);
        c.write(pool.bytes.toByteArray());
        c.writeShort(0x0001 | 0x0020);                               // public, super
        c.writeShort(thisClass);
        c.writeShort(superClass);
        c.writeShort(0);                                             // interfaces
        // One field: the public owner field, typed Object, with no attributes.
        c.writeShort(1);                                             // fields
        c.writeShort(0x0001);
        c.writeShort(fieldName);
        c.writeShort(fieldDescriptor);
        c.writeShort(0);
        // The constructor plus one method per override.
        c.writeShort(1 + methods.size());
        c.write(methodBytes.toByteArray());
        c.writeShort(0);                                             // attributes
        return classBytes.toByteArray();
    }

    private static void writeCode(DataOutputStream m, int codeName, int maxStack, int maxLocals, byte[] code) throws IOException {
        m.writeShort(codeName);
        // The attribute length counts the stack and locals sizes (2 + 2), the code length (4), the
        // code, and the two empty table counts (2 + 2), hence 12 plus the code.
        m.writeInt(12 + code.length);
        m.writeShort(maxStack);
        m.writeShort(maxLocals);
        m.writeInt(code.length);
        m.write(code);
        m.writeShort(0);                                             // exception table
        m.writeShort(0);                                             // attributes
    }

    /**
     * Splits the part of a descriptor between the parentheses into one descriptor per parameter,
     * stopping at ')'.
     */
    private static List<String> parameterDescriptors(String descriptor) {
        List<String> result = new ArrayList<String>();
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            int start = i;
            while (descriptor.charAt(i) == '[') i++;
            if (descriptor.charAt(i) == 'L') {
                // An object type runs to its ';'; any other type, such as the element type after
                // '[', is one character.
                i = descriptor.indexOf(';', i);
            }
            i++;
            // For "(Ljava/lang/String;[I)V" this yields "Ljava/lang/String;" and then "[I".
            result.add(descriptor.substring(start, i));
        }
        return result;
    }
}
