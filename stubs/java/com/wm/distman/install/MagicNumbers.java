/*
 * Stand-in for the installer framework's file type detection (a host we cannot have): a file is
 * executable when it starts with an ELF header, "#!" or "MZ".
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MagicNumbers {

    public boolean isExecutable(File file) {
        byte[] head = new byte[4];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            read = in.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            return false;
        }
        boolean elf = read == 4 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F';
        boolean script = read >= 2 && head[0] == '#' && head[1] == '!';
        boolean windows = read >= 2 && head[0] == 'M' && head[1] == 'Z';
        return elf || script || windows;
    }
}
