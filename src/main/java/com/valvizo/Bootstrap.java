package com.valvizo;

import com.valvizo.util.PluginClassLoader;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Bootstrap 
{
  /**
   * Replaced by its canonical form in main, where the working directory is used if the property is
   * unset.
   */
  private static String applicationHome = System.getProperty("application.home");
  /** reading buffer size in bytes */
  private static final int BUFFER_BYTE_SIZE = 1024;
  /** directory that contains the updates */
  private static final String UPDATES_DIRECTORY = "Updates";
  /* if specified as a system property, we'll launch the specified class instead of the default */
  private static final String bootClassProperty = "bootstrap.bootclass";
  private static String bootClassName = "com.valvizo.commands.Run";

  /** prefix used for bad update packages */
  private static final String BAD_UPDATE_PREFIX = "[Bad]";
  private static final String FAILED_UPDATE_PREFIX = "[Failed]";
  private static final String TO_DELETE_LOG = "to-delete.log";
  private static final String MANIFEST_BIN_LOG = "manifest-bin.log";
  private static final String MANIFEST_LIB_LOG = "manifest-lib.log";
  private static final String MANIFEST_THIRDPARTY_LOG = "manifest-thirdparty.log";
  private static final String DIRECTORY_BIN = "bin";
  private static final String DIRECTORY_LIB = "lib";
  private static final String DIRECTORY_THIRDPARTY = "thirdparty";
  private static final String DIRECTORY_LIB_THIRDPARTY = "lib/thirdparty";

  /**
   * Launch the boot class to continue launching the application based on the provided arguments.
   **/
  private static void launchBootClass(String[] args) 
  {
    // Saved so the previous context loader is restored after the boot class's main returns or
    // throws.
    ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
    PluginClassLoader pcl = new PluginClassLoader(new URL[0]);

    // load the lib directory first
    File libraryDir = new File(applicationHome, DIRECTORY_LIB);
    if (libraryDir.exists()) {
      pcl.addFile(libraryDir);
      pcl.loadFolder(libraryDir);
    }

    // then load the bin directory
    File binDirectory = new File(applicationHome, DIRECTORY_BIN);
    if (binDirectory.exists()) {
      pcl.addFile(binDirectory);
      pcl.loadFolder(binDirectory);
    }

    Thread.currentThread().setContextClassLoader(pcl);          
    Class<?> bootClass;

    try {
      bootClass = pcl.loadClass(bootClassName);

      // main is invoked with a null target, so it must be static; an exception thrown inside it
      // arrives wrapped and is printed below.
      Method mainMethod = bootClass.getDeclaredMethod("main", new Class[] { String[].class });

      if (mainMethod != null) {
        mainMethod.invoke(null, new Object[] {args});
      } 
      else {
        System.err.println("No main method found in "+bootClassName);
      }             
    } 
    catch (Throwable t) {
      // All throwables are caught so the context loader is still restored below.
      t.printStackTrace(System.err);
    }
    Thread.currentThread().setContextClassLoader(previousClassLoader);    
  }

  /**
   * Write the archived file to the disk.
   * 
   * @param archive the archive to read from.
   * @param archiveEntry the entry of the archive to write.
   * @param archivedFile the file to write to
   * @throws IOException if a file operation fails.
   **/
  private static void writeArchivedFile(ZipFile archive, ZipEntry archiveEntry, File archivedFile)
    throws IOException
  {
    int bytesRead = 0;
    InputStream fileData = archive.getInputStream(archiveEntry);
    System.out.println("Starting writing "+archivedFile.getName());
    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(archivedFile))) {
      byte[] readBytes = new byte[BUFFER_BYTE_SIZE];          
      do {
        bytesRead = fileData.read(readBytes);
        if (bytesRead != -1) {
          output.write(readBytes, 0, bytesRead);
        }
      } while (bytesRead != -1);
    }
    // on failure, retry from the start of the entry with an unbuffered stream and force the data to disk
    catch (Exception ex) {
      System.out.println("Exception writing file "+archivedFile.getName());
      fileData = archive.getInputStream(archiveEntry);
      // Opening the file again truncates it, so no bytes from the failed first attempt remain; an
      // exception here reaches the caller, which counts the entry as failed.
      try (FileOutputStream os = new FileOutputStream(archivedFile)) {
        FileDescriptor fd = os.getFD();
        byte[] readBytes = new byte[BUFFER_BYTE_SIZE];          
        do {
          bytesRead = fileData.read(readBytes);
          if (bytesRead != -1) {
            os.write(readBytes, 0, bytesRead);
          }
        } while (bytesRead != -1);
        os.flush();
        // sync forces the bytes to the device before this method returns.
        fd.sync();
      }
    }
  }

  /**
   * Process updates to determine if we need to launch any auto-updates before
   * continuing on with the main application.
   **/
  private static void processUpdates()
  {           
    File updatesDirectory = new File(applicationHome, UPDATES_DIRECTORY);

    if (updatesDirectory.exists() && updatesDirectory.isDirectory()) {            
      // Packages already renamed as bad or failed are never retried; the extension test ignores
      // case.
      File[] files = updatesDirectory.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name)
          {
              return (!name.startsWith(BAD_UPDATE_PREFIX) && 
                      !name.startsWith(FAILED_UPDATE_PREFIX) &&
                      (name.toLowerCase().endsWith(".zip") ||
                      name.toLowerCase().endsWith(".jar")));
          }                
      });

      // listFiles returns null on an I/O error, so no packages are processed.
      if (files != null) {
        // sort the files so the oldest is run first
        Arrays.sort(files, new Comparator<File>() {
          @Override
          public int compare(File f1, File f2) 
          {
            // The sort is stable, so packages with the same timestamp keep the unspecified order
            // from listFiles.
            if (f1.lastModified() < f2.lastModified())
              return -1;
            else if (f1.lastModified() > f2.lastModified())
              return 1;
            // These files are the same
            return 0;
          }
        });                                
        for (File file : files) {
          System.out.println("Update package found at "+file.getPath());
          // we search the update directory and process each package sequentially
          if (file.getName().toLowerCase().endsWith(".zip")) {
            // A fully applied zip ends in System.exit(3), so any later packages in the list wait
            // for the next start; at most one archive is applied per start.
            unpackArchiveUpdate(file);
          }
          else if (file.getName().toLowerCase().endsWith(".jar")) {
            // The updater's main runs in this JVM before the boot class loads; if it calls
            // System.exit, nothing after it runs.
            invokeArchiveUpdate(file);
          }
        }
      }    
    }

    // update the main binary directory files
    File binDirectory = new File(applicationHome, DIRECTORY_BIN);
    File binManifest = new File(binDirectory, MANIFEST_BIN_LOG);
    // The manifest checks run on every start, with or without packages; a directory whose manifest
    // is missing is never pruned.
    compareManifestToDirectory(DIRECTORY_BIN, binManifest, binDirectory);

    // update the lib directory
    File libDirectory = new File(applicationHome, DIRECTORY_LIB);
    File libManifest = new File(libDirectory, MANIFEST_LIB_LOG);
    compareManifestToDirectory(DIRECTORY_LIB, libManifest, libDirectory);

    // update the lib/thirdparty directory
    File libThirdpartyDirectory = new File(libDirectory, DIRECTORY_THIRDPARTY);
    File libThirdpartyManifest = new File(libThirdpartyDirectory, MANIFEST_THIRDPARTY_LOG);
    // fall back to the manifest in the lib directory
    if (!libThirdpartyManifest.exists()) {
      libThirdpartyManifest = new File(libDirectory, MANIFEST_THIRDPARTY_LOG);
    }
    compareManifestToDirectory(DIRECTORY_LIB_THIRDPARTY, libThirdpartyManifest, libThirdpartyDirectory);

    // delete any files queued for deletion and restart if there were any
    processDeleteLog(updatesDirectory);
  }

  /**
   * Append a file to the delete log so it is removed on the next start.
   */
  private static void queueFileForDeletion(String type, String filename)
  {
    // never queue these connector files for deletion
    if ((type.equals(DIRECTORY_LIB) || type.equals(DIRECTORY_LIB_THIRDPARTY)) && (filename.startsWith("mysql-connector-java") || filename.startsWith("sqljdbc"))) return;
    // The log is appended to, so the same file can be listed twice; the second delete is skipped
    // because the file no longer exists.
    File directory = new File(applicationHome, UPDATES_DIRECTORY);
    File deleteLog = new File(directory, TO_DELETE_LOG);
    try {
      if (!directory.exists()) directory.mkdirs();
      try (Writer output = new BufferedWriter(new FileWriter(deleteLog, true))) {
        // The type must be a directory path relative to the application home, e.g.
        // "lib/thirdparty/x.jar".
        output.write(type+'/'+filename+System.getProperty("line.separator"));
        System.out.println("Queued file for deletion "+type+'/'+filename);
      }
    } 
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Load a manifest to a list.  We do this to make sure we can perform a quick lookup if required.
   */
  private static List<String> readManifestToList(File manifest)
  {
    List<String> lineList = new ArrayList<>();
    // A missing manifest yields an empty list, not an error.
    if (!manifest.exists() || !manifest.isFile()) return lineList;
    try (Scanner scanner = new Scanner(manifest)) {
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        // The empty and "#" tests run before trim, so a whitespace-only line becomes an empty
        // entry and "  #x" becomes "#x".
        if (line.length() > 0 && !line.startsWith("#")) lineList.add(line.trim());
      }
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return lineList;
  }

  /**
   * Compare the manifest file to the directory contents and queue any files that are in the directory but not listed 
   * in the manifest for deletion.
   *
   * @param type the type of files we're comparing files to the manifest for : one of bin,lib,lib/thirdparty.
   * @param manifest the manifest file that we're comparing the directory contents to.
   * @param directory the directory that we want to make sure we clear out files that aren't in the manifest.
   */
  private static void compareManifestToDirectory(String type, File manifest, File directory)
  {
    try {
      if (manifest.exists() && manifest.isFile()) {
        List<String> manifestList = readManifestToList(manifest);
        // add the manifest file itself so we always make sure that stays here
        manifestList.add(manifest.getName());
        if (manifestList.size() > 0 && directory.exists() && directory.isDirectory()) {            
          File[] fileList = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
              // Only regular, non-hidden files are compared. Subdirectories such as lib/thirdparty
              // are never queued from their parent, so they get their own pass.
              return pathname.isFile() && !pathname.isHidden();
            }
          });
          if (fileList != null) {
            for (File file : fileList) {
              // The name match is exact and case-sensitive.
              if (!manifestList.contains(file.getName())) queueFileForDeletion(type, file.getName());
            }
          }          
        }
      }
    } 
    catch (Exception ex) {
      System.err.println("Error comparing manifest "+manifest.getName()+" to files in directory "+directory.getPath());
      ex.printStackTrace(System.err);                    
    }
  }

  /**
   * Delete the files listed in the delete log and exit with code 3 if a delete log was found.
   */
  private static void processDeleteLog(File directory)
  {
    try {
      if (directory.exists() && directory.isDirectory()) {            
        File deleteLog = new File(directory.getPath(), TO_DELETE_LOG);
        if (deleteLog.exists() && deleteLog.isFile()) {

          // The delete log is parsed like a manifest: blank lines and lines starting with "#" are
          // skipped, and entries are trimmed.
          List<String> deleteList = readManifestToList(deleteLog);

          File file = null;

          for (String filename : deleteList) {   
            // Entries are "type/filename" relative to the application home, as written by
            // queueFileForDeletion.
            file = new File(applicationHome, filename);
            // only do work if the file exists
            if (file.exists()) {
              // try and delete it now, otherwise delete it on exit
              if (file.delete()) {
                System.out.println("Deleted file "+filename);
              }
              else {
                file.deleteOnExit();
                System.out.println("Attempt to delete file "+filename+" on exit");
              }
            }
          }
          // now make sure the delete log is deleted
          if (!deleteLog.delete()) deleteLog.deleteOnExit();
          // now bounce the process so it can run from a clean installation
          System.exit(3); 
        }
      }
    } 
    catch (Exception ex) {
      System.err.println("Error processing delete log in: "+directory.getPath());
      ex.printStackTrace(System.err);                    
    }
  }

  /**
   * Launch a third party update archive's main method.
   * 
   * @param updateFile the update file we're looking for the main entry point for.
   **/
  private static void invokeArchiveUpdate(File updateFile)
  {       
    try {
      URL urlForClassLoader = new URL("jar:file:" + updateFile.getAbsolutePath() + "!/");
      JarURLConnection urlConnection = (JarURLConnection) urlForClassLoader.openConnection();                
      Attributes attributes = urlConnection.getMainAttributes();
      // A jar without Main-Class gives null here, loading fails below, and the package is marked
      // bad.
      String mainClass = attributes.getValue(Attributes.Name.MAIN_CLASS);
      // The default parent is the system class loader, so the updater cannot see the lib or bin
      // classes, which load only later in launchBootClass.
      URLClassLoader classLoader = new URLClassLoader(new URL[]{urlForClassLoader});
      Class<?> classForLoad = classLoader.loadClass(mainClass);                                                
      Method mainMethod = classForLoad.getDeclaredMethod("main", new Class[] { String[].class });
      if (mainMethod != null) {
        // The updater's main always receives an empty argument array.
        mainMethod.invoke(null, new Object[] { new String[0] });
      } 
      else { // no main method, so just make sure the static initializer runs then finish
        classForLoad.newInstance();
      }
      // delete the update file so we don't continually process it
      updateFile.delete();
    } 
    catch (Exception ex) {
      System.err.println("Error executing updater: "+updateFile.getName());
      ex.printStackTrace(System.err);
      markUpdateAsBad(updateFile);
    }
  }

  /**
   * Unpack an archive update over the top of the previous files.  The update archive cannot contain packages
   * outside of the main application installation directory.
   *
   * @param updateArchive the update archive file to unpack.
   **/
  private static void unpackArchiveUpdate(File updateArchive)
  {
    ZipFile archiveFile = null;
    try {            
      archiveFile = new ZipFile(updateArchive);                                
      boolean allFilesSuccessful = true;
      File archivedFile, archivedDirectory;                
      int replacedFileCount = 0, createdFileCount = 0;
            
      System.out.println("Extracting "+updateArchive.getName()+"...");
      
      Enumeration<? extends ZipEntry> entries = archiveFile.entries();
      ZipEntry archiveEntry = null;            
      String homePath = new File(applicationHome, "").getCanonicalPath();

      while (entries.hasMoreElements()) {
        archiveEntry = entries.nextElement();

        // entries must stay inside the installation directory
        String entryPath = new File(applicationHome, archiveEntry.getName()).getCanonicalPath();
        // The separator is appended so a sibling directory cannot pass as inside home: with home
        // "/opt/app", an entry resolving to "/opt/app2/x" fails the check while "/opt/app/x"
        // passes.
        if (!entryPath.equals(homePath) && !entryPath.startsWith(homePath + File.separator)) {
          System.err.println("    entry outside installation directory: "+archiveEntry.getName());
          // The rejected entry is skipped, but the other entries are still written; the package is
          // then renamed with the failed prefix, not deleted.
          allFilesSuccessful = false;
          continue;
        }

        // if the archive entry is a directory, create it in the disk location
        if (archiveEntry.isDirectory()) {
          archivedDirectory = new File(applicationHome, archiveEntry.getName());
          if (!archivedDirectory.exists()) {
            archivedDirectory.mkdirs();
          }
        }
        // otherwise bulk copy it to disk
        else {                    
          try {
            archivedFile = new File(applicationHome, archiveEntry.getName());
            // check if we're simply replacing it
            if (archivedFile.exists()) {
              replacedFileCount++;
              System.out.println("   replacing " + archiveEntry.getName()+"   "+archiveEntry.getSize()+" bytes");                      
            }
            else {
              // an empty entry for a missing file is not created
              if (archiveEntry.getSize() == 0) {
                archivedFile.delete();
                continue;
              }
              createdFileCount++;
              System.out.println("   creating " + archiveEntry.getName()+"   "+archiveEntry.getSize()+" bytes");
              // make sure the update creates the directory path if it doesn't exist
              if (!archivedFile.getParentFile().exists()) {
                archivedFile.getParentFile().mkdirs();
              }
            }                                
            writeArchivedFile(archiveFile, archiveEntry, archivedFile);
            // The file keeps the entry's timestamp; failing to set it is only logged.
            boolean modified = archivedFile.setLastModified(archiveEntry.getTime());
            if (!modified) {
              System.out.println("Unable to set last modified time of the file: "+archivedFile.getAbsolutePath().replace('\\', '/')+'.');
            }
          }
          catch (Throwable ex) {
            System.err.println("    error extracting file: "+ex.getMessage());
            ex.printStackTrace(System.err);
            allFilesSuccessful = false;
          }
        }
      }
      
      // close the archive file so we can delete it if we need to
      archiveFile.close();archiveFile = null;
      
      // Only a complete extraction triggers the exit. A partial one is renamed with the failed
      // prefix, so the filter at the top of processUpdates skips it on later starts, and files
      // already written stay in place.
      if (allFilesSuccessful) {
        System.out.println("Update complete with "+replacedFileCount+" files replaced and "+createdFileCount+" new files created, removing "+updateArchive.getAbsolutePath());
        // delete the update file so we don't continually process it
        updateArchive.delete();
        if (updateArchive.exists()) {
          System.err.println("  Update file "+updateArchive.getName()+" still exists after issuing a delete - this is not good");
        }
        // exit so the application restarts from the updated files; 3 signals a relaunch
        System.exit(3); 
      }
      else {
        System.out.println("Update failed after "+replacedFileCount+" files replaced and "+createdFileCount+" new files created");
        markUpdateAsFailed(updateArchive);
      }
    } 
    catch (Throwable ex) {
      System.err.println("Error extracting update: "+ex.getMessage());
      ex.printStackTrace(System.err);
      // Reaching this means the archive itself could not be opened or read, not a single entry.
      markUpdateAsBad(updateArchive);
    }
    finally {
      try {
        if (archiveFile != null) archiveFile.close();
      } 
      catch (Exception ex) { // suppressed
      }
    }
  }    
    
  /**
   * Mark the update as bad so it won't be used in the future.
   * 
   * @param updateFile the update file to attempt to mark as bad.
  */
  private static void markUpdateAsBad(File updateFile)
  {
    File badUpdateFile = new File(updateFile.getParent(), BAD_UPDATE_PREFIX+updateFile.getName());
    // The renamed file stays in the same directory, where the prefix makes the package filter skip
    // it.
    updateFile.renameTo(badUpdateFile);
  }
    
  /**
   * Mark the update as failed so it won't be re-used.
   *
   * @param updateFile the update file to move aside.
  */
  private static void markUpdateAsFailed(File updateFile)
  {
    File failedUpdateFile = new File(updateFile.getParent(), FAILED_UPDATE_PREFIX+updateFile.getName());
    updateFile.renameTo(failedUpdateFile);
  }    
    
  /**
   * Resolve the application home, apply pending updates and launch the boot class.
   *
   * @param args the arguments passed on to the boot class.
  */
  public static void main(String[] args) 
  {      
    if (applicationHome == null) {
      try {
        applicationHome = new File(".").getCanonicalPath();
        // Published so the boot class reads the same canonical home; if canonicalisation fails,
        // the home is left unchanged.
        System.setProperty("application.home", applicationHome);
      } catch (IOException e) {
      }
    }
    else {
      try {
        applicationHome = new File(applicationHome).getCanonicalPath();
      } catch (IOException e) {
      }
    }
    if (System.getProperty(bootClassProperty) != null) 
      bootClassName = System.getProperty(bootClassProperty);
    // Pending updates can end the process with exit code 3 before the boot class runs.
    processUpdates();
    launchBootClass(args);
  }
}
