/*
 * Maps the JVM's os.name and os.arch strings to a coarse operating system and CPU pair, and uses
 * the operating system to build platform-specific executable file names.
 */
package dev.velrivo.client.media.bootstrap;

import java.util.Locale;

public record NativePlatform(OperatingSystem operatingSystem, CpuArchitecture architecture) {
    public static NativePlatform current() {
        return detect(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    public static NativePlatform detect(String osName, String architectureName) {
        String os = osName.toLowerCase(Locale.ROOT);
        String arch = architectureName.toLowerCase(Locale.ROOT);
        // mac/darwin is tested before win because "darwin" itself contains "win". "Windows 11"
        // lowercases to a name containing win, and any unmatched name becomes UNKNOWN.
        OperatingSystem operatingSystem = (os.contains("mac") || os.contains("darwin")) ? OperatingSystem.MACOS
                : os.contains("win") ? OperatingSystem.WINDOWS
                : os.contains("linux") ? OperatingSystem.LINUX
                : OperatingSystem.UNKNOWN;
        // Architecture needs an exact lowercase match, so a value such as "x86" or "i386" yields
        // UNKNOWN.
        CpuArchitecture architecture = (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64"))
                ? CpuArchitecture.X86_64
                : (arch.equals("aarch64") || arch.equals("arm64")) ? CpuArchitecture.ARM64 : CpuArchitecture.UNKNOWN;
        return new NativePlatform(operatingSystem, architecture);
    }

    public String executableName(ToolId id) {
        // Only WINDOWS adds .exe, so a base name of "ffmpeg" gives ffmpeg.exe there and ffmpeg
        // everywhere else.
        return id.executableName() + (operatingSystem == OperatingSystem.WINDOWS ? ".exe" : "");
    }

    public enum OperatingSystem { WINDOWS, LINUX, MACOS, UNKNOWN }
    public enum CpuArchitecture { X86_64, ARM64, UNKNOWN }
}
