package com.talnetix.os;

import com.talnetix.base.exception.SettingsUpdateException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recorder's operating system: its disc drive.
 *
 */
public class SystemInfo {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.os");

	/** Where an upgrade disc is mounted */
	public static final String DISC_MOUNT_POINT = "/media/cdrom";
	/** The disc drive */
	public static final String DISC_DEVICE = "/dev/cdrom";

	private static SystemInfo instance = new SystemInfo();

	public static SystemInfo getInstance() {
		return instance;
	}

	private SystemInfo() {
	}

	private void run(String... command) throws SettingsUpdateException {
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroy();
				throw new SettingsUpdateException(String.join(" ", command) + " timed out");
			}
			if (p.exitValue() != 0) {
				throw new SettingsUpdateException(String.join(" ", command) + " failed: exit " + p.exitValue());
			}
		} catch (IOException e) {
			throw new SettingsUpdateException("Cannot run " + String.join(" ", command), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SettingsUpdateException(String.join(" ", command) + " interrupted", e);
		}
	}

	/**
	 * Lock the disc drive's tray so a disc cannot be taken out while in use.
	 */
	public void lockCDDraw() {
		try {
			run("eject", "-i", "on", DISC_DEVICE);
		} catch (SettingsUpdateException e) {
			logger.warn("Cannot lock disc drive: " + e.getMessage());
		}
	}

	public void mountDisc() throws SettingsUpdateException {
		run("mount", DISC_MOUNT_POINT);
	}

	public void unMountDisc() throws SettingsUpdateException {
		run("umount", DISC_MOUNT_POINT);
	}
}
