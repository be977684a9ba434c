package org.garrorex.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.util.ByteSequence;
import org.garrorex.AgentReceiver;
import org.garrorex.DACException;

/**
 * 
 * 
 * Class is used to help with serializing/deserializing and other network logic.
 * 
 *
 */
public abstract class SerializationUtils {

    /**
     * 
     * @param object
     *            that is to be made into byte array
     * @return byte array representing the object
     * @throws IOException
     *             if problems occurred while writing or closing
     *             ObjectOutputStream or calling flush on it
     */
    public static byte[] objectToByteArray(final Object object)
            throws IOException {

        // The object graph must be Serializable, or writeObject throws NotSerializableException.
        // The bytes are taken only after flush and close, so block data buffered inside
        // ObjectOutputStream has reached baos.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(object);

        out.flush();
        out.close();
        return baos.toByteArray();
    }

    /**
     * 
     * @param byteArray
     *            representing the object
     * @param classLoader
     *            used to resolve classes, or null for the default lookup
     * @return object made from the byte array
     * @throws IOException
     *             if problems occurred while reading or closing
     *             ObjectInputStream
     * @throws ClassNotFoundException
     *             if the class of a serialized object cannot be found
     */

    public static Object byteArrayToObject(final byte[] byteArray,
            final ClassLoader classLoader) throws IOException,
            ClassNotFoundException {

        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        // Classes are resolved through the given loader so that types defined only by a session or
        // cache loader can be deserialized. Passing false to forName means static initializers do
        // not run while reading.
        ObjectInputStream in = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String className = desc.getName();
                if (classLoader != null) {
                    return Class.forName(className, false, classLoader);

                }
                // With no loader, the one-argument forName uses the loader that defined this
                // class.
                return Class.forName(className);
            }
        };
        // Only the first object in the array is read; any trailing bytes are ignored.
        Object object = in.readObject();

        in.close();
        return object;
    }

    /**
     * 
     * @param className
     *            name of the class to load
     * @return byte array representation of the desired classDef
     * @throws IOException
     *             if problems occurred while reading or closing
     *             classDef InputStream
     * @throws NullPointerException
     *             if the path determined is null (probably the class wasn't
     *             found)
     */
    public static byte[] loadClassDef(final String className,
            final ClassLoader classLoader) throws IOException {
        URL path;
        // For example, "a.b.C" becomes "a/b/C.class" and nested "a.b.C$D" becomes "a/b/C$D.class".
        String resourceName = className.replace('.', '/') + ".class";

        if (classLoader != null) {
            path = classLoader.getResource(resourceName);
        } else {
            path = ClassLoader.getSystemResource(resourceName);
        }
        // A missing resource raises NullPointerException rather than IOException, so callers
        // catching only IOException do not see it.
        if (path == null) {
            throw new NullPointerException("Path to the class to load ("
                    + resourceName + ") is null!");
        }

        InputStream is = path.openStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // read returns -1 only at end of stream. A read of 0 bytes writes nothing and the loop
        // goes on. The 3000-byte buffer affects only chunk size.
        byte[] buffer = new byte[3000];
        int read;
        do {
            read = is.read(buffer, 0, buffer.length);
            if (read > 0) {
                buf.write(buffer, 0, read);
            }
        } while (read >= 0);
        is.close();

        return buf.toByteArray();
    }

    /**
     * Creates a new url class loader for a given sessionid. The location of the
     * class loader is a .sessions directory and it is for local testing.
     * The default location can be changed by setting property
     * <b>org.garrorex.class.repository</b>
     * 
     * @param sessionId
     *            of the session
     * @return new url class loader for the given session id
     * @throws DACException
     */
    public static URLClassLoader createNewUrlClassLoader(final String sessionId)
            throws DACException {
        // The root directory comes from the repository property, or ".sessions" relative to the
        // working directory, with one subdirectory per session.
        File sessionDir = new File(
                System.getProperty(AgentReceiver.CLASS_REPOSITORY_PROP, ".sessions")
                        + File.separator + sessionId + File.separator);
        // The directory is created before toURI, so the URL ends with '/'. URLClassLoader treats
        // such a URL as a directory rather than a jar. The mkdirs result is ignored, and an
        // existing directory is kept.
        sessionDir.mkdirs();
        try {

            return new URLClassLoader(
                    new URL[] { sessionDir.toURI().toURL() });
        } catch (MalformedURLException e) {
            throw new DACException(e);
        }
    }

    /**
     * Stores the class definition in a directory specified by either property
     * <b>org.garrorex.class.repository</b> or in '.sessions' directory,
     * separated by sessionId. Then it parses the class definition using BCEL
     * package and looks for any other missing class definitions. It outputs a
     * new set of that definitions.
     * 
     * @param sessionId
     * @param className
     * @param classDef
     * @return A set of missing definitions
     * @throws DACException
     */
    public static Set<String> storeClassDefinition(final String sessionId,
            final String className, final byte[] classDef) throws DACException {

        // The set holds binary names with dots; a class found more than once appears once.
        Set<String> missingClasses = new HashSet<String>();
        String fileName = className.replace('.', '/') + ".class";

        // This uses the same layout as createNewUrlClassLoader, so the session loader finds the
        // file under its package path. An existing file is overwritten.
        File destination = new File(System.getProperty(
                AgentReceiver.CLASS_REPOSITORY_PROP, ".sessions")
                + File.separator
                + sessionId
                + File.separator
                + fileName);
        File pathFile = new File(destination.getParent());
        pathFile.mkdirs();
        try {
            FileOutputStream fileOutput = new FileOutputStream(destination);
            fileOutput.write(classDef);
            fileOutput.flush();
            fileOutput.close();
        } catch (IOException e) {
            throw new DACException(e);

        }

        // Get class information Attributes

        try {
            // The written file is parsed, so the copy on disk is what gets inspected.
            ClassParser parser = new ClassParser(destination.getAbsolutePath());
            JavaClass aClass = parser.parse();

            // First, inner classes
            for (Attribute attribute : aClass.getAttributes()) {
                // InnerClasses lists the nested classes this class declares or refers to, possibly
                // including itself, so an entry equal to className is skipped.
                if (attribute instanceof InnerClasses) {
                    InnerClasses innerClasses = (InnerClasses) attribute;
                    for (InnerClass innerClass : innerClasses
                            .getInnerClasses()) {
                        String innerClassName = extractClassName(innerClasses
                                .getConstantPool().getConstantString(
                                        innerClass.getInnerClassIndex(),
                                        Constants.CONSTANT_Class));

                        if (!className.equals(innerClassName)) {
                            missingClasses.add(innerClassName);
                        }
                    }
                }
            }

            // Now methods
            for (Method method : aClass.getMethods()) {

                LocalVariableTable table = method.getLocalVariableTable();
                Code methodCode = method.getCode();
                // codeToString consumes one instruction with its operands on each call, so the
                // loop ends when all code bytes are read.
                ByteSequence stream = new ByteSequence(methodCode.getCode());

                while (stream.available() > 0) {
                    String codeString = Utility.codeToString(stream,
                            methodCode.getConstantPool(), false);
                    // The "new\t" prefix matches only the plain new instruction, not newarray or
                    // anewarray. The class name is the text between the first '<' and '>'.
                    if (codeString.startsWith("new\t")) {
                        missingClasses.add(codeString.substring(codeString
                                .indexOf('<') + 1, codeString.indexOf('>')));
                    }
                }

                if (table != null) {

                    for (LocalVariable localVariable : table
                            .getLocalVariableTable()) {
                        String localVariableName = extractClassName(localVariable
                                .getSignature());
                        // Primitive and void descriptors reduce to one letter and are skipped, as
                        // is the class itself (for example "this"). Platform types such as
                        // java.lang.String are still added.
                        if (!("Z".equals(localVariableName)
                                || "C".equals(localVariableName)
                                || "F".equals(localVariableName)
                                || "D".equals(localVariableName)
                                || "B".equals(localVariableName)
                                || "S".equals(localVariableName)
                                || "I".equals(localVariableName)
                                || "J".equals(localVariableName)
                                || "V".equals(localVariableName)
                                || className.equals(localVariableName))) {
                            missingClasses.add(localVariableName);
                        }
                    }
                }

            }
            return missingClasses;
        } catch (IOException e) {
            throw new DACException(e);
        }
    }

    /**
     * Turns a descriptor or internal name into a dotted name. For example, "[[Lx/y/Z;" becomes
     * "x.y.Z" and "[I" becomes "I".
     */
    public static String extractClassName(final String className) {

        String temp = className;
        while (temp.startsWith("[")) {
            temp = temp.substring(1);
        }
        if (temp.startsWith("L")) {
            temp = temp.substring(1);
        }

        if (temp.endsWith(";")) {
            temp = temp.substring(0, temp.length() - 1);
        }

        temp = temp.replace('/', '.');

        return temp;
    }

    /**
     * The path should name a jar file, since a URL not ending in '/' is opened as a jar.
     */
    public static URLClassLoader createNewJarClassLoader(final String path)
            throws DACException {
        File sessionJar = new File(path);

        try {

            return new URLClassLoader(
                    new URL[] { sessionJar.toURI().toURL() });
        } catch (MalformedURLException e) {
            throw new DACException(e);
        }
    }

    public static String storeSessionJar(final String sessionId,
            final byte[] jarDef) throws DACException {
        try {

            // The file name ends with the sessionId, and the file is not deleted here. The
            // returned absolute path is meant for createNewJarClassLoader.
            File destination = File.createTempFile("DACsession", sessionId);
            FileOutputStream fileOutput = new FileOutputStream(destination);
            fileOutput.write(jarDef);
            fileOutput.flush();
            fileOutput.close();
            return destination.getAbsolutePath();
        } catch (IOException e) {
            throw new DACException(e);
        }
    }
}
