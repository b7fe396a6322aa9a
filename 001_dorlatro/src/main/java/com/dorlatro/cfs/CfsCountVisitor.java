package com.dorlatro.cfs;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Counts the captures of a {@link Cfs}.
 */
public class CfsCountVisitor implements CfsVisitor {

	private long captureCnt = 0;

	public long getCaptureCnt() {
		return captureCnt;
	}

	@Override
	public FileVisitResult preVisitBucket(CfsBucket b) throws IOException {
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitBucket(CfsBucket b, IOException e) throws IOException {
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult preVisitFolder(CfsFolder f, BasicFileAttributes attrs) throws IOException {
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitFolder(CfsFolder f, IOException e) throws IOException {
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitCapture(CfsCapture c, BasicFileAttributes attrs) throws IOException {
		captureCnt++;
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitCaptureFailed(CfsCapture c, IOException e) throws IOException {
		captureCnt++;
		return FileVisitResult.CONTINUE;
	}
}
