package com.talnetix.app;

import com.talnetix.dom.monitor.rtsp.RtspMonitorServer;
import com.talnetix.dom.recorder.Recorder;
import com.talnetix.dom.recorder.RecorderStartMgr;
import com.talnetix.dom.status.RecorderStatusMgr;
import com.talnetix.os.SystemInfo;
import com.dorlatro.license.l4j.ProductLicense;
import com.dorlatro.license.l4j.infinity.InfinityRecorderNodeProductLicense;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recorder application behind the embedded UI: on creation it reads the
 * recorder's product licence, starts the recorder with the licensed channels and
 * the RTSP monitor server; it offers a command line on the console and shuts down.
 *
 */
public class RecorderApp {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app");

	/** The recorder's product licence file */
	public static final String LICENSE_FILE = "etc/recorder.lic";
	/** Written to have the upgrade disc installed once the recorder has shut down */
	public static final String UPGRADE_TRIGGER_FILE = "tmp/upgrade";

	/** Highest session count an activation key can carry */
	private static final int MAX_CHANNELS = 890;

	private static RecorderApp instance = null;

	public static synchronized RecorderApp getInstance() {
		if (instance == null) {
			instance = new RecorderApp();
		}
		return instance;
	}

	private boolean shutdown = false;

	private RecorderApp() {
		short licensedChannelCnt = getLicensedChannelCnt(Paths.get(LICENSE_FILE));
		RecorderStartMgr.getInstance().setLicensedChannelCnt(licensedChannelCnt);
		RecorderStartMgr.getInstance().startRecorder();
		RtspMonitorServer.getInstance().start();
		RecorderStatusMgr.setStartupInProgress(false);
		logger.info("Recorder application started");
	}

	/**
	 * @return the channels the product licence allows, 0 without a valid licence
	 */
	static short getLicensedChannelCnt(Path licenseFile) {
		if (!Files.exists(licenseFile)) {
			logger.error("No product licence " + licenseFile + ": no channels licensed");
			return 0;
		}
		try {
			ProductLicense license = new InfinityRecorderNodeProductLicense(licenseFile);
			if (!license.isValid()) {
				logger.error("Invalid product licence " + licenseFile + ": no channels licensed");
				return 0;
			}
			return (short) Math.max(0, Math.min(MAX_CHANNELS, license.getSessions()));
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot read product licence " + licenseFile + ": no channels licensed", e);
			return 0;
		}
	}

	/**
	 * Have the upgrade disc's software installed once the recorder has shut down.
	 */
	public void triggerUpgrade() {
		try {
			Path trigger = Paths.get(UPGRADE_TRIGGER_FILE);
			if (trigger.getParent() != null) {
				Files.createDirectories(trigger.getParent());
			}
			Files.write(trigger, SystemInfo.DISC_MOUNT_POINT.getBytes(StandardCharsets.UTF_8));
			logger.info("Upgrade from " + SystemInfo.DISC_MOUNT_POINT + " triggered");
		} catch (IOException e) {
			logger.error("Cannot trigger upgrade", e);
		}
	}

	/**
	 * Stop the monitor server and the recorder.
	 *
	 * @param upgrade the shut down is for an upgrade
	 */
	public synchronized void shutdown(boolean upgrade) {
		if (shutdown) {
			return;
		}
		shutdown = true;
		logger.info("Recorder application shutting down" + (upgrade ? " for upgrade" : ""));
		RtspMonitorServer.getInstance().shutdown();
		RecorderStartMgr.getInstance().stopRecorder();
	}

	/**
	 * Read commands from the console until it ends or the recorder shuts down:
	 * status, start, stop, quit.
	 */
	public void startCommandLine() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!shutdown && (line = in.readLine()) != null) {
			String cmd = line.trim();
			if ("status".equals(cmd)) {
				System.out.println("recording=" + RecorderStatusMgr.isRecording() + " running=" + Recorder.getInstance().isRunning());
			} else if ("start".equals(cmd)) {
				System.out.println(RecorderStartMgr.getInstance().startRecorder() ? "started" : "not started");
			} else if ("stop".equals(cmd)) {
				RecorderStartMgr.getInstance().stopRecorder();
				System.out.println("stopped");
			} else if ("quit".equals(cmd)) {
				shutdown(false);
				System.exit(0);
			} else if (!cmd.isEmpty()) {
				System.out.println("commands: status, start, stop, quit");
			}
		}
	}
}
