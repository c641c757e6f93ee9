/*
 * Provides platform helpers: OS and architecture checks, bit-flag formatting, system and thread
 * reports, a writable cache directory lookup, resource extraction with optional unzip, digest
 * hashing, file download and delete, and running external processes. A static initializer decodes
 * a string table once and then reads two system properties into osName and osArch. Most methods
 * index that table for property keys, messages and commands. getCacheDir stores its first writable
 * candidate in cacheDir, extractResource builds on md5Hex and unzipFile, and buildSystemInfo and
 * printSystemInfo run their commands through runCommand.
 */
package com.asprise.ocr;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class RuntimeSupport {

    /**
     * Set once by the static initializer from a system property; isWindows and isMac test it for
     * null before use.
     */
    static String osName;
    
    /**
     * Read from a system property at class load; is64Bit dereferences it directly, so it must be
     * non-null when that method is called.
     */
    static String osArch;
    
    /**
     * Null until getCacheDir finds a writable candidate; after that getCacheDir returns it without
     * checking again.
     */
    static File cacheDir;
    
    /**
     * Integer.MIN_VALUE is the "not yet computed" sentinel; isJava8To12 returns the stored value
     * whenever it differs from this.
     */
    static int cachedJavaCheck = Integer.MIN_VALUE;

    /** String table, decoded once when the class is loaded. */
    private static final String[] strings;

    static {
        // Entries are decoded in array order, so strings[i] matches encoded[i]; methods refer to
        // entries only by index, so inserting or reordering entries changes what every later index
        // means.
        String[] encoded = {
            "G&\014", "$\030PG", "X\007JX7x\001\134\027,e\026\031Q-\177\014]\015b", "I\003WY-~BZE'k\026\134\027$e\016]R00B", "O\020KX0",
            "v", "L\016XP1*\003WSbd\003TR1*\017LD6*\001VZ'*\013W\0272k\013KD", "vRA", "o\032I[-x\007K", "z\020VU'U",
            "`\003OVl|\017\027Y#g\007", "e\021\027Y#g\007", "&B", "E1\003\027", "@\003OVbb\015TRx*",
            "\177\014XZ'", "`\003OVlb\015TR", "e\021\027V0i\012", "f\021ZG7", "9P\024U+~",
            "e\021\027A'x\021PX,", "`\003OVl|\007KD+e\014", "'\022", "@\003OVx*", "<V\024U+~",
            "`\003OVly\022\134T+l\013ZV6c\015W\0314o\020J^-d", "<V", "^\012KR#n\021\003\027", "*", "i\003M",
            "%", "%\007MTme\021\024E'f\007XD'", "%\022KX!%\024\134E1c\015W", "g\003Z", "`\003OVlc\015\027C/z\006PE",
            "D\015\031@0c\026XU.oBZV!b\007\031Q-f\006\134Ex*", "\177\021\134Elb\015TR", "&B", "0>MR/z", "i\021ZE+z\026\031\030mD\015uX%eB",
            "$\024[D", "Y\007M\027'*_\031t0o\003MR\015h\010\134T6\042@nd!x\013IClY\012\134[.(K\027r:o\001\021\025(k\024X\027o|\007KD+e\014\033\036O\000\021\031\012boLjC&O\020K\031\020o\003]v.fo3Vb7BjG.c\026\021d2f\013M\037\021z\016PCjyN\031\025`(@\020\037s#N\031\025o(K\021\007k&B\033\031`#o3~$*\003\021\007k*_\031\025s(Bm_'dBnd!x\013IClO\001QXbkJ\010\036bO\016JRb]1ZE+z\026\027r!b\015\031Vj:K4=", "`\024Z_'i\011", "}\013WS-}\021", "x\027WC+g\007\027C0k\001\134"
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        // The property keys come from the table, so these reads must follow the assignment of
        // strings in this initializer.
        osName = System.getProperty(strings[11]);
        osArch = System.getProperty(strings[17]);
    }

    /** XORs each character with a repeating five-value sequence. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5: positions 0 and 5 use 10, position 1
            // uses 98, position 4 uses 66, and the cycle repeats.
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 66;
                    break;
            }
            // XOR with the same key undoes itself, so running a character through twice gives it
            // back.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    public static boolean isWindows() {
        // The name is lowercased first, so case differences in the property value do not affect
        // the prefix match.
        return osName != null && osName.toLowerCase().startsWith(strings[43]);
    }
    
    public static boolean isMac() {
        return osName != null && osName.toLowerCase().startsWith(strings[33]);
    }
    
    public static boolean is64Bit() {
        // Matches the table entry anywhere in the architecture string, not just as a prefix.
        return osArch.contains(strings[26]);
    }

    public static boolean is32Bit() {
        return !is64Bit();
    }

    /**
     * flagsAndNames alternates a mask and a name, and each mask must be a boxed Long because of
     * the cast; int literals autobox to Integer and fail that cast. For example, flags 5 with (1L,
     * "A", 2L, "B") yields "A", and the unnamed remainder 4 is appended in hex after a table
     * entry.
     */
    public static String flagsToString(long flags, Object ...flagsAndNames) {
        // build the text
        if(flagsAndNames.length % 2!=0) {
            throw new IllegalArgumentException(strings[6]);
        }
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<flagsAndNames.length; i+=2) {
            if((flags & (Long)flagsAndNames[i]) != 0) {
                if(sb.length()>0) {
                    // Inserts the separator only between names, never before the first one.
                    sb.append(strings[5]);
                }
                sb.append(flagsAndNames[i+1]);
            }
        }
        // zero out the found values
        for(int i=0; i<flagsAndNames.length; i+=2) {
            if((flags & (Long)flagsAndNames[i]) != 0) {
                // Subtracts each matched mask so that only bits with no name are left for the hex
                // suffix below.
                flags -= (Long)flagsAndNames[i];
            }
        }
        if(flags!=0) {
            sb.append(strings[7] + Long.toHexString(flags));
        }
        return sb.toString();
    }

    /**
     * @return the flags after removing the specified flag bits.
     */
    public static long clearFlagBits(long flags, long... flagsToClear) {
        // Clears every listed mask with AND-NOT; for example, flags 0b1110 with 0b0110 gives
        // 0b1000. Masks whose bits are already clear leave flags unchanged.
        for(int i=0; i<flagsToClear.length; i++) {
            if((flags & flagsToClear[i]) != 0) {
                flags &= ~flagsToClear[i];
            }
        }
        return flags;
    }

    /**
     * @param verbose appends extra runtime information if <code>true</code>.
     * @return system information text.
     */
    public static String buildSystemInfo(boolean verbose) {
        StringBuilder sb = new StringBuilder();
        // The first line joins three system property values with spaces; a missing property
        // appears as "null".
        sb.append(strings[13] + System.getProperty(strings[11]) + " " + System.getProperty(strings[20]) + " " + System.getProperty(strings[17]) + "\n");
        if(!isWindows()) {
            // Runs only off Windows. If the first command yields nothing, a second command is
            // tried, and the CPU line is added only when either one produced text.
            String cpuInfo = runCommand(true, false, false, new String[]{strings[18], strings[22]}, null, null);
            if(TextUtil.isEmpty(cpuInfo)) {
                cpuInfo = runCommand(true, false, false, new String[]{strings[15], strings[22]}, null, null);
            }
            if(!TextUtil.isEmpty(cpuInfo)) {
                sb.append(cpuInfo + "\n");
            }
        }
        // Uses the first non-null of two properties, then appends a bitness label chosen by
        // is64Bit and one more property.
        sb.append(strings[23] + firstNonNull(System.getProperty(strings[21]), System.getProperty(strings[25])) + " " + (RuntimeSupport.is64Bit() ? strings[24] : strings[19]) + strings[12] + System.getProperty(strings[10]) + "\n");
        if(verbose) {
            sb.append(strings[14] + System.getProperty(strings[16]));
        }
        
        return sb.toString();
    }

    /**
     * Dump current active threads as string.
     */
    public static String dumpThreads() {
        StringBuilder sb = new StringBuilder();
        // Takes a snapshot of the live threads; only the thread objects are kept, not their stack
        // traces.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
        sb.append(strings[27] + threadArray.length + strings[28] + Arrays.toString(threadArray));
        return sb.toString();
    }

    /**
     * Returns null when every argument is null or none are passed.
     */
    public static Object firstNonNull(Object ...objs) {
        for (Object o : objs) {
            if (o != null) return o;
        }
        return null;
    }
    
    public static String firstNonBlank(String ...objs) {
        for (String o : objs) {
            // A string that contains only whitespace counts as blank because it is trimmed before
            // the length check.
            if (o != null && o.trim().length()>0) return o;
        }
        return null;
    }
    
    public static void showErrorAndThrow(String errMsg, Throwable t) {
        try {
            // When a display is available the dialog blocks until it is dismissed; in headless
            // mode the HeadlessException is printed and execution continues.
            JOptionPane.showMessageDialog(null, errMsg, strings[4], JOptionPane.ERROR_MESSAGE);
        } catch (HeadlessException e) {
            e.printStackTrace();
        }
        // Reached on both paths, so callers can rely on this method never returning normally; t
        // may be null.
        throw new RuntimeException(errMsg, t);
    }

    public static boolean isWritableDir(File dir) {
        // mkdirs failures are not fatal here; the isDirectory check below decides the result.
        if(!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace(); // ignore
            }
        }
        if(!dir.isDirectory()) {
            return false;
        }
        // The probe name combines a table prefix, the current time and three random characters so
        // that it does not clash with an existing file.
        File testFile = new File(dir, strings[9] + System.currentTimeMillis() + TextUtil.randomString(3));
        boolean ok = false;
        try {
            // createNewFile returns false if the name already exists; any exception, including a
            // security refusal, also yields false. The probe is deleted right after.
            ok = testFile.createNewFile();
            testFile.delete();
        } catch (Throwable e) {
            ok = false;
        }
        return ok;
    }
    
    public static File getCacheDir() {
        if(null != cacheDir) {
            return cacheDir;
        }

        // Candidates are listed in priority order. On Windows the third path is the first
        // character of the first candidate's property plus a table entry; on other systems it is
        // an empty path.
        File[] dirCandidates = new File[] {
            new File(System.getProperty(strings[34])),
            new File(System.getProperty(strings[36])),
            new File(RuntimeSupport.isWindows()?
                    ((null != System.getProperty(strings[34]) && System.getProperty(strings[34]).length()>0)?
                            System.getProperty(strings[34]).substring(0, 1) : "") + strings[38] : "")
        };
        
        for (File dir : dirCandidates) {
            if(isWritableDir(dir)) {
                cacheDir = dir;
                break;
            }
        }
        
        // If no candidate is writable, the message lists every candidate's absolute path, and
        // showErrorAndThrow raises a RuntimeException, so the return below is not reached.
        if(null == cacheDir) {
            StringBuilder errMsg = new StringBuilder(strings[35]);
            for (int i = 0; i < dirCandidates.length; i++) {
                errMsg.append(i==0?"":strings[37]);
                errMsg.append(dirCandidates[i].getAbsolutePath());
            }
            RuntimeSupport.showErrorAndThrow(errMsg.toString(), null);
        }
        return cacheDir;
    }
    
    /**
     * Unzip the given zip file into the specified destination directory.
     * @param destDir specified destination directory
     */
    public static void unzipFile(File sourceZip, File destDir) 
            throws IOException {
        destDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(sourceZip));
        try {
            ZipEntry entry = zis.getNextEntry();
            byte[] buf = new byte[4096];
            // The canonical form resolves ".." and symbolic links so that the containment check
            // compares real paths.
            String destDirPath = destDir.getCanonicalPath();
            while (entry != null) {
                String zipEntryName = entry.getName();
                File file = new File(destDir + File.separator + zipEntryName);
                String filePath = file.getCanonicalPath();
                // An entry such as "../x" resolves outside destDir and is rejected. The separator
                // is appended to the prefix so that a sibling like "dest2" does not pass as a
                // child of "dest".
                if (!filePath.equals(destDirPath)
                        && !filePath.startsWith(destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntryName);
                }
                if (entry.isDirectory())
                    file.mkdirs();
                else {
                    // Creates parent directories for file entries even when the archive has no
                    // separate directory entries for them.
                    new File(file.getParent()).mkdirs();
                    try (FileOutputStream bos = new FileOutputStream(file)) {
                        int bytesRead;
                        // zis.read returns data for the current entry only and stops at that
                        // entry's end.
                        while ((bytesRead = zis.read(buf)) > 0) {
                            bos.write(buf, 0, bytesRead);
                        }
                    }
                }
                entry = zis.getNextEntry();
            }
            zis.closeEntry();
        } finally {
            // Closes the archive stream whether extraction finished or failed.
            zis.close();
        }
    }
    
    /**
     * Extract the jar resource to the specified directory (targetDir).<br/>
     * Note: If a file named as the resource file name exists, forceOverwrite is <code>false</code> and its digest
     * matches the resource, the existing file will be reused instead of being extracted from the resource.<br/>
     * 提取前会拷贝到targetDir/fileName，但不会删除targetDir中资源不存在的文件（所以，请选择“自己的空目录”）
     * 
     * @param targetDir 提取文件的目标目录
     * @param forceOverwrite 提取文件时总是覆盖目标文件
     * @return the resource extracted or a directory if the file is an archive which will be extracted as a side
     *         effect.<br/>
     *         如果文件是压缩包，提取压缩包并作为副作用，返回提取到的目录；否则，返回提取的文件
     */
    public static File extractResource(ClassLoader classLoader,
            final String resourcePath, File targetDir, boolean forceOverwrite) throws IOException {
        // Accepts either separator; "a/b/c.zip" yields "c.zip".
        int lastSlash = Math.max(resourcePath.lastIndexOf('/'), resourcePath.lastIndexOf('\\'));
        String fileName = lastSlash > 0 ? resourcePath.substring(lastSlash + 1) : resourcePath;
        targetDir.mkdirs();
        // The result of mkdirs is not checked; the existence test here is what decides whether to
        // fail.
        if (!targetDir.exists()) {
            throw new IOException(strings[3] + targetDir.getAbsolutePath());
        }
        File targetFile = new File(targetDir, fileName);
        
        // Avoid extracting if the file already exists silently.
        boolean skipResourceExtraction = false;
        try {
            // Any failure while comparing digests is printed and ignored, so extraction then goes
            // ahead as normal.
            if(!forceOverwrite && targetFile.exists()) {
                // Do no need to extract if the file already exists and the digest matches.
                String md5Existing = md5Hex(new FileInputStream(targetFile));
                String md5ForResource = md5Hex(classLoader.getResourceAsStream(resourcePath));
                // Reuses the file only when both digests exist and match, compared
                // case-insensitively.
                if(md5Existing!=null && md5ForResource!=null && md5Existing.equalsIgnoreCase(md5ForResource)) {
                    skipResourceExtraction = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // ignore
        }
        
        if(!skipResourceExtraction) {
            InputStream in = classLoader.getResourceAsStream(resourcePath);
            if (in == null) {
                throw new IOException(strings[2] + resourcePath);
            }
    
            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) { // -1 指全读完
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        }
        
        // Only resources ending with this table suffix are unpacked; for example, "c.zip" unpacks
        // into a sibling directory named "c".
        if (resourcePath.endsWith(strings[1])) {
            // Automatically unzip the target zip file into a directory.
            String targetDirName = targetFile.getName().substring(0, targetFile.getName().lastIndexOf('.'));
            File unzipToDir = new File(targetFile.getAbsoluteFile().getParentFile(), targetDirName);
            
            // A plain file occupying the directory name is deleted so that mkdirs can create the
            // directory in its place.
            if (unzipToDir.exists() && unzipToDir.isFile()) {
                // Remove if a dup file(not dir) exists - this might be the zip file if user sets destDir the same as the zip file.
                unzipToDir.delete();
                unzipToDir = new File(unzipToDir.getAbsolutePath()); // refresh
                unzipToDir.mkdirs();
            }
            
            unzipFile(targetFile, unzipToDir);
            
            return unzipToDir;
        }
        return targetFile;
    }

    static String md5Hex(InputStream in) {
        // Returns null for a null stream; any failure during hashing also leaves the result null.
        if(in == null) return null;

        String md5 = null;
        try {
            // The algorithm name is taken from the table.
            MessageDigest md = MessageDigest.getInstance(strings[0]);
            DigestInputStream dis = new DigestInputStream(in, md);
            // read the file and update the hash calculation
            byte[] buffer = new byte[8192];
            while(dis.read(buffer) != -1);
            dis.close();
            byte[] digest = md.digest(); // get the digest
            // convert the byte to hex format
            BigInteger bigInt = new BigInteger(1, digest);
            md5 = bigInt.toString(16);
            StringBuilder sb = new StringBuilder(md5);
            while(sb.length() < 32) {
                sb.insert(0, '0');
            }
            md5 = sb.toString();
        } catch (Throwable e) {
            // ignore
        }
        return md5;
    }

    public static boolean openFile(String file) {
        // Only Windows launches anything. true means the process started, not that the file
        // opened.
        if(RuntimeSupport.isWindows()) {
            try {
                new ProcessBuilder(strings[8], file).start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static String fileExtension(String file) {
        String ext = "";
        int p = file.lastIndexOf('.');
        // p>0 means a leading dot is not treated as an extension: ".rc" gives "", "a.b.txt" gives
        // "txt", and a name without a dot gives "".
        if(p>0) {
            ext = file.substring(p+1);
        }
        return ext;
    }

    public static boolean deleteRecursively(File file) {
        if(file.exists()) {
            // listFiles returns null for a plain file, so a plain file goes straight to the final
            // delete.
            File[] children = file.listFiles();
            if(null != children) {
                for(int i=0; i<children.length; i++) {
                    if(children[i].isDirectory()) {
                        // Depth-first: a directory's contents are removed before the directory
                        // itself. Failures on children are ignored; only the final delete decides
                        // the return value.
                        deleteRecursively(children[i]); // DFS
                        // After the loop of deleteRecursively(), the directory should be empty.
                        children[i].delete();
                    } else {
                        // Delete file directly
                        children[i].delete();
                    }
                }
            }
        }
        
        // Delete the directory which should be empty.
        return file.delete();
    }

    public static void downloadFile(URL url, File outputFile) throws IOException {
        try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
                FileOutputStream output = new FileOutputStream(outputFile)) {
            // Copies from position 0 with Long.MAX_VALUE as the limit. Both streams are closed by
            // try-with-resources even on failure.
            output.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

	/**
	 * Runs a helper script and checks the major version number it prints.
	 * @return 1 if the printed version is between 8 and 12 inclusive, 0 otherwise;
	 *         -1 if not on Windows or the script cannot be run.
	 */
	public static int isJava8To12() {
		if(cachedJavaCheck != Integer.MIN_VALUE) {
			return cachedJavaCheck;
		} else {
			if(isWindows()) {
				String resp = "";
				File vbsFile;
				try {
					// Creates a temporary script with a table prefix and suffix in the default
					// temp directory.
					vbsFile = File.createTempFile(strings[42], strings[40], null);

					FileWriter fw = new FileWriter(vbsFile);
					fw.write(strings[41]);
					fw.close();
					
					// Runs a table command followed by the script path.
					Process p = Runtime.getRuntime().exec(strings[39] + vbsFile.getPath());
					
					String line;
					InputStream stdout = p.getInputStream();
					
					BufferedReader br = new BufferedReader( new InputStreamReader(stdout));
					// Output lines are concatenated with no separator before parsing.
					while ((line = br.readLine()) != null)
						resp += line;
					br.close();
				} catch (IOException ioe) {
					// Any I/O failure while writing or running the script yields -1.
					return -1;
				}
				try {
					vbsFile.delete();
				} catch (Exception e) {}
				
				int majorVersion = Integer.parseInt(resp.trim()); // will throw error if it can't.
			    // For example, "11" gives 1 and "17" gives 0.
			    return (8<=majorVersion && majorVersion<=12)?1:0;
			} else {
				return -1;
			}
		}
	}
	
	public static void printSystemInfo(String[] args) {
        // throwExceptionOnError is true here, so a failed command surfaces as a RuntimeException;
        // the working directory comes from the table.
        System.out.println(runCommand(true, true, true, new String[]{strings[29], strings[31], strings[32]}, new File(strings[30]), null));
    }
	
	public static String runCommand(boolean gatherStdOut, boolean gatherStdErr, boolean throwExceptionOnError, String[] args, File dir, String[] env) {
		StringBuilder sbStdOut = new StringBuilder();
		StringBuilder sbStdErr = new StringBuilder();
		
        try {
            // A null env inherits the current environment, and a null dir runs in the current
            // working directory.
            Process p = Runtime.getRuntime().exec(args, env, dir);

            String line;
            InputStream isStdErr = p.getErrorStream();
            InputStream isStdOut = p.getInputStream();

            BufferedReader brStdOut = new BufferedReader(new InputStreamReader(isStdOut));
            BufferedReader brStdErr = new BufferedReader(new InputStreamReader(isStdErr));
            
            // Standard output is read to its end before standard error; lines are joined with "\n"
            // and no trailing newline.
            while ((line = brStdOut.readLine()) != null) {
            	if (sbStdOut.length()>0) sbStdOut.append("\n");
            	sbStdOut.append(line);
            }
            while ((line = brStdErr.readLine()) != null) {
            	if (sbStdErr.length()>0) sbStdErr.append("\n");
            	sbStdErr.append(line);
            }
            
            // Standard output wins when both flags are set; with neither flag set the result is
            // null.
            return gatherStdOut? sbStdOut.toString() : (gatherStdErr?sbStdErr.toString() : null);
        } catch (Throwable e) {
        	if(throwExceptionOnError) {
        		throw new RuntimeException(e);
        	}
            // Prints the stack trace only when a table-named system property is set.
            if(System.getProperty(strings[44])!=null) {
                e.printStackTrace();
            }
            
            // Returns whatever was gathered before the failure: empty standard output becomes
            // null, and empty standard error falls back to the exception message.
            return gatherStdOut?
                    (sbStdOut.length()>0? sbStdOut.toString() : null)
                : (gatherStdErr? (sbStdErr.length()>0? sbStdErr.toString() : e.getMessage()) : null);
        }
	}

}
