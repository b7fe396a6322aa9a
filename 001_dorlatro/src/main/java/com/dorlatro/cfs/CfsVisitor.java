package com.dorlatro.cfs;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Visits the buckets, session folders and captures of a {@link Cfs} (see {@link Cfs#walk(CfsVisitor)}),
 * in the manner of a {@link java.nio.file.FileVisitor}.
 */
public interface CfsVisitor {

	public FileVisitResult preVisitBucket(CfsBucket b) throws IOException;

	public FileVisitResult postVisitBucket(CfsBucket b, IOException e) throws IOException;

	public FileVisitResult preVisitFolder(CfsFolder f, BasicFileAttributes attrs) throws IOException;

	public FileVisitResult postVisitFolder(CfsFolder f, IOException e) throws IOException;

	public FileVisitResult visitCapture(CfsCapture c, BasicFileAttributes attrs) throws IOException;

	public FileVisitResult visitCaptureFailed(CfsCapture c, IOException e) throws IOException;
}
