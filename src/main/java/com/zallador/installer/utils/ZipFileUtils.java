/*
 * Zip and install-image helpers built on java.util.zip and the zip file system provider.
 * mergeTwoImages and addFileToZip write into an archive by opening it as a jar: file system and
 * copying into it. extractFile streams a whole archive into the archive's own folder through
 * newFile, which stops entries from escaping that folder. extractFileFromImage hands a single
 * entry name to extractFilesFromZip. Extracted files that MagicNumbers reports as executable get
 * execute permission through FileUtil, and the methods share no state, so they can be called in
 * any order.
 */
package com.zallador.installer.utils;

import com.zallador.installer.updatemanager.FileUtil;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.MagicNumbers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipFileUtils {

	/**
	 * Copies every entry of imageToMerge into basicImage, which is opened as a zip file system and
	 * created if it does not exist yet. Any IOException is rethrown with both image paths in its
	 * message.
	 */
	public static void mergeTwoImages(File basicImage, File imageToMerge) throws IOException {
		if (basicImage == null || imageToMerge == null) {
			String errorMsg = "Images cannot are null!";
			DebugLog.debug(12, errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
		
		Map<String, String> env = new HashMap<>();
		// The "create" flag lets the zip provider start a new empty archive when basicImage is
		// missing instead of failing.
		env.put("create", "true");
		
		Path basicImageZip = Paths.get(basicImage.getAbsolutePath());
		URI uri = URI.create("jar:" + basicImageZip.toUri());
		try (FileSystem fs = FileSystems.newFileSystem(uri, env) ) {
			try (ZipFile zipFile = new ZipFile(imageToMerge)) {	
				for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
					ZipEntry entryIn = entries.nextElement();
					String zipEntryName = entryIn.getName();
					// The fresh entry carries only the name: isDirectory looks for a trailing "/",
					// and getInputStream below finds the source entry by that name.
					ZipEntry newEntry = new ZipEntry(zipEntryName);

					// A file that already exists in the basic image makes copy throw, so
					// duplicate file names abort the whole merge.
					if(newEntry.isDirectory()){
						Path destPath = fs.getPath(newEntry.getName());
						Files.createDirectories(destPath); //create empty directory
						continue;
					}		
					// Archives need not hold entries for parent folders, so they are made here;
					// for "lib/ext/a.jar" this creates "lib/ext" before the copy.
					if(zipEntryName.contains("/")) {
						String directories = zipEntryName.substring(0,zipEntryName.lastIndexOf("/"));
						Path dirsPath = fs.getPath(directories);
						Files.createDirectories(dirsPath);
					}
					
					Path newPath = fs.getPath(zipEntryName);
					//copy from zip file to the Jar fs instance
					try (InputStream inputStream = zipFile.getInputStream(newEntry) ) {
						Files.copy(inputStream, newPath);
					}
				}
			}	
		} catch (IOException e) {
			throw new IOException("Cannot merge image " + imageToMerge.getAbsolutePath() + " to image "
					+ basicImageZip,e);
		}
	}

	/**
	 * Extracts the archive into its own parent folder and returns the files written. Any failure,
	 * including an entry that would land outside that folder, is only logged, so the returned set
	 * may hold just the files written before it.
	 */
	public static Set<Path> extractFile(Path path){
		if(path == null) {
			throw  new IllegalArgumentException("Passed file is null!");
		}
		
		if(!Files.exists(path)) {
			throw  new IllegalArgumentException("File " + path.toAbsolutePath().toString() + " does not exists!");
		}
		
		MagicNumbers magicNumbers = new MagicNumbers();
		
		Set<Path> filePaths = new HashSet<>();

		Path destDir = path.getParent();		
		try(ZipInputStream zis = new ZipInputStream(new FileInputStream(path.toFile()))){
			byte[] buffer = new byte[1024 * 8];
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				// Runs for folder entries too, so their folders get created even though nothing is
				// written for them.
				Path newFile = newFile(destDir, zipEntry);
				if(zipEntry.isDirectory()) {
					zipEntry = zis.getNextEntry();
					continue;
				}
				try(FileOutputStream fos = new FileOutputStream(newFile.toFile())){
					int len;
					// read returns -1 at the end of the current entry, which ends this loop; the 8
					// KiB buffer bounds each chunk.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				filePaths.add(newFile);
				if(magicNumbers.isExecutable(newFile.toFile())) {
					FileUtil.setExectutePermissions(newFile);
				}
				zipEntry = zis.getNextEntry();
			}
		} catch (Exception e) {
			DebugLog.debug(12, "Extract of " + path.toAbsolutePath().toString() + " failed!");
		}

		return filePaths;
	}	

	/**
	 * Returns a new empty file for the entry under destinationDir, creating that directory and the
	 * entry's parent folders if needed; a folder entry gets its folder instead. Throws when the
	 * resolved path leaves it, e.g. "../x".
	 */
	public static Path newFile(Path destinationDir, ZipEntry zipEntry) throws IOException {
		if(!Files.exists(destinationDir)) {
			Files.createDirectories(destinationDir);
		}
		Path file = destinationDir.resolve(zipEntry.getName());
		// reject entries that would be written outside the destination directory
		if(!file.toAbsolutePath().normalize().startsWith(destinationDir.toAbsolutePath().normalize())) {
			throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
		}
		if(zipEntry.isDirectory()) {
			return Files.createDirectories(file);
		}
		Files.createDirectories(file.getParent());
		// Deleting first keeps createFile from throwing on a file left by an earlier extraction,
		// so extracting again overwrites it.
		if(Files.exists(file)) {
			Files.delete(file);
		}
		
		Files.createFile(file);
		
		return file;
	}

	/**
	 * Extracts one named entry without replacing an existing target, and throws
	 * IllegalStateException when image is missing. Returns true also when the entry was absent or
	 * the target already existed.
	 */
	public static boolean extractFileFromImage(File destination, File image, String fileToExtract) throws IOException {
		boolean isExtracted = false;
		
		if(image.exists()) {
			Set<String> fileNamesToExtract = new HashSet<>();
			fileNamesToExtract.add(fileToExtract);
			isExtracted = extractFilesFromZip(fileNamesToExtract, image.toPath(), destination.toPath(), false);
		} else {
			throw new IllegalStateException("Image file:" + image.toPath().toString() + "does not exist!");
		}
		
		return isExtracted;
	}
	
	/**
	 * Names must match entry names exactly and become paths under targetDirectory, whose folders are
	 * made as needed. Missing entries
	 * are logged and skipped. Returns false on the first I/O failure, after earlier files may
	 * already be written.
	 */
	public static boolean extractFilesFromZip(Set<String> files, Path zipFilePath, Path targetDirectory, boolean replaceIfExists)
	{
		if (Files.notExists(targetDirectory)) {
			try {
				Files.createDirectories(targetDirectory);
			} catch (IOException e) {
				DebugLog.debug(12, "Cannot create directory/directories " + targetDirectory.toString() + " properly");
				return false;
			}
		}
		
		MagicNumbers magicNumbers = new MagicNumbers();
		
		try (ZipFile zipFile = new ZipFile(zipFilePath.toString())) {
			for (String file : files) {
				ZipEntry zipEntry = zipFile.getEntry(file);
				if(zipEntry == null) {
					DebugLog.debug(13, "File " + file + " does not exists in " + zipFilePath.toString());
					continue;
				}

				try(InputStream inputStream = zipFile.getInputStream(zipEntry);){
					Path fileToCopyPath = Paths.get(targetDirectory.toString(), file);

					// Skipped files still count as success, so the method can return true without
					// writing anything.
					if (Files.exists(fileToCopyPath) && !replaceIfExists) {
						continue;
					}

					Files.createDirectories(fileToCopyPath.getParent());
					// This copy is reached only when the target is absent or replaceIfExists is
					// true, and REPLACE_EXISTING covers the second case.
					Files.copy(inputStream, fileToCopyPath, StandardCopyOption.REPLACE_EXISTING);
					if(magicNumbers.isExecutable(fileToCopyPath.toFile())) {
						FileUtil.setExectutePermissions(fileToCopyPath);
					}
				}
			}
		} catch (IOException e) {
			// The logged message lists the requested names, one per line.
			String errorMsg = String.format("Cannot extract files %s from zip file %s",
					files.stream().collect(Collectors.joining(System.lineSeparator())), zipFilePath.toString());
			DebugLog.debug(12, errorMsg);
			DebugLog.printStackTrace(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Stores fileToAdd at the root of an existing archive under its bare file name, replacing an
	 * entry with that name. The archive is rewritten when the file system closes.
	 */
	public static void addFileToZip(Path zipFilePath, File fileToAdd) throws IOException {
		// The ClassLoader cast selects the Path-and-ClassLoader overload of newFileSystem.
		try(FileSystem fs = FileSystems.newFileSystem(zipFilePath, (ClassLoader) null);){
			Path externalFile = Paths.get(fileToAdd.getPath());
			Path pathInZipFile = fs.getPath(fileToAdd.getName());
			Files.copy(externalFile, pathInZipFile, StandardCopyOption.REPLACE_EXISTING );
		}
	}

	/**
	 * Scans every entry for an exact name match; folder entries end in "/", so "conf" does not
	 * match "conf/".
	 */
	public static boolean isFileExistsInZip(Path zipFilePath, String fileName) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipFilePath.toString())) {
			for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if(entry.getName().contentEquals(fileName)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
