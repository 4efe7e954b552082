/*
 * Class loader that copies a jar from a URL into the server's base directory, opens the copy and
 * defines classes from its entries. A class name becomes an entry path by dropping any .class
 * suffix, turning dots into slashes and adding .class back. The entry's bytes are read in one call
 * and passed to defineClass. loadInterfaceImpl returns a new instance made with the no-argument
 * constructor, and getResourceAsStream reads entries straight from the jar.
 */
package NorleNex;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// specific class loader for plugins
class JarClassLoader extends ClassLoader {
  private JarFile jar = null;
  private String fileName = "";
  private final String classSufix = ".class";

  public JarClassLoader(URL jarURL) throws Exception {
     String base = jarURL.toString();
     // The local copy keeps the last path segment of the URL, e.g. a URL ending in /lib/a.jar is
     // saved as a.jar in the base directory.
     fileName = base.substring(base.lastIndexOf("/")+1);
     InputStream input = jarURL.openStream();
     FileOutputStream fos
       = new FileOutputStream(CSServer.getBaseDir()+ fileName);
     int n = 0; int i=0;
     // The copy proceeds one byte at a time until read returns -1 at the end of the stream.
     while ((i= input.read()) >= 0) {
       fos.write(i);
       n++;
     }
     fos.close();
     input.close();
     jar = new JarFile(CSServer.getBaseDir()+ fileName);
  }
  // loads class from jar for specific interface 
  public Object loadInterfaceImpl(String name) throws Exception {
    // loadClass asks the parent loader first, so findClass here runs only for names the parent
    // cannot resolve.
    return loadClass(name, true).newInstance();
  }
  // finds class in jar archive
  public Class findClass(String name) throws ClassNotFoundException {
    try {
      byte[] b = loadClassData(name);
      return defineClass(catClassSufix(name), b, 0, b.length);
    } catch (Exception e) {
      throw new ClassNotFoundException(name, e);
    }
  }
  // gets universal resourses
  public URL getResource(String name) { 
    return super.getResource(name);
  }
  // gets sys resourses
  public URL getBootstrapResource(String name) { return null; }
  // finds resourse
  public URL findResource(String name) {
    return super.findResource(name);
  }
  // gets resourse as stream
  public InputStream getResourceAsStream(String name) {
    try {
      // If the entry does not exist, the lookup fails inside the try and null is returned.
      JarEntry entry = jar.getJarEntry(name);
      return jar.getInputStream(entry);
    } catch (Exception e) {
      return null;
    }
  }
  // loads class specific data
  public byte[] loadClassData(String name) throws Exception {
    name = makePath(name);
    JarEntry entry = jar.getJarEntry(name.toString() + classSufix);
    int len = (int) entry.getSize();
    BufferedInputStream in = new BufferedInputStream(
                        jar.getInputStream(entry));
    byte[] rc = new byte[len];
    // If one read returns fewer bytes than the entry size, null comes back; findClass then fails
    // on it and reports ClassNotFoundException.
    int read = in.read(rc, 0, len);
    in.close();
    if (read != len)
      return null;
    return rc;
  }
  private String
  makePath(String name) {
    StringBuffer entryName = new StringBuffer(catClassSufix(name));
    int inx = 0;
    // The loop repeats until no dot is left, e.g. a.b.C becomes a/b/C.
    while(inx != -1) {
      inx = entryName.toString().indexOf('.');
      if (inx != -1){
        entryName.replace(inx, inx+1, "/");
      }
    }
    return entryName.toString();
  }
  private String
  catClassSufix(String name) {
    StringBuffer entryName = new StringBuffer(name);
    if (entryName.toString().endsWith(classSufix)) 
       entryName = new StringBuffer(entryName.substring(0,entryName.length()-6));
    return entryName.toString();
  }
}
