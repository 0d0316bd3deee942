/*
 * Checks file sizes against upload limits of 1 MiB for images and 1 GiB for other files, and reads
 * a file in 1240-byte chunks. All three methods open their file into the one static
 * RandomAccessFile, so each call replaces the handle left by the previous one.
 */
package com.gardarel.im.util;

import java.io.RandomAccessFile;

/**
 * 文件流分段分割类     文件流分割
 * 
 */
public class FileStreamSectionUtil {
	
	private static RandomAccessFile randomAccessFile;
	
	/**
	 * 文件每次获取流的分块长度     1240 字节
	 */
	public static final int READ_FILE_ONECE_LENGTH = 1240;

	
	/**
	 * 上传文件最大限制  (1024 *1024 *1024  ==  1G)
	 */
	public static final int MAX_LENGTH_FILE = 1024*1024*1024;
	
	
	/**
	 * 上传图片最大限制  (1024*1024 == 1M)
	 */
	public static final int MAX_LENGTH_IMAGE = 1024*1024;

	
	/**
	 * 图片是否大于最大长度，读取失败时也返回true
	 */
	public static boolean isImageMaxSize(String path){
		// Starts true so that a missing or unreadable file counts as too large; exactly 1048576
		// bytes still passes.
		boolean isMax = true;
		try {
			randomAccessFile = new RandomAccessFile (path, "r");
			long lenTotal = randomAccessFile.length(); 
			if(lenTotal <= MAX_LENGTH_IMAGE){
				isMax = false;
			}
			randomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isMax;
	}
	
	
	/**
	 * 文件是否大于最大长度，读取失败时也返回true
	 */
	public static boolean isFileMaxSize(String path){
		boolean isMax = true;
		try {
			randomAccessFile = new RandomAccessFile (path, "r");
			long lenTotal = randomAccessFile.length(); 
			if(lenTotal <= MAX_LENGTH_FILE){
				isMax = false;
			}
			randomAccessFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isMax;
	}
	
	/**
	 * 分段读取文件流，每段打印长度，始终返回null
	 */
	public static byte[] getFileSectionByte(String path) throws Exception{
		randomAccessFile  = new RandomAccessFile (path, "r");	
		// The local copy keeps the handle opened here, so finally closes it even if another call
		// reassigns the static field in the meantime.
		RandomAccessFile file = randomAccessFile;
		try {
		
			int lenTotal = (int)randomAccessFile.length();    //文件总字节数
			// The chunk count rounds up. A 3000-byte file holds two full chunks plus a remainder,
			// giving 3 chunks of 1240, 1240 and 520 bytes; an empty file gives 0 chunks and skips
			// the loop.
			int times = lenTotal / READ_FILE_ONECE_LENGTH;    //文件总批次
			if(lenTotal % READ_FILE_ONECE_LENGTH != 0){
				times++ ;
			}
		
			//文件批次字节长度Buffer
			byte[] buffer;
			//已经读取的字节数
			int lenReadTotal=0;
			for(int i=0; i<times; i++){
				//移动文件指针位置
				randomAccessFile.seek(i * READ_FILE_ONECE_LENGTH);
			
				//实例Buffer
				int lenBuffer = i==(times-1) ? lenTotal-lenReadTotal : READ_FILE_ONECE_LENGTH;
				buffer = new byte[lenBuffer];
				//从文件中读取 字节到 字节数组buffer数组中  
				int len = randomAccessFile.read(buffer);
				lenReadTotal += len;
				System.out.println("len----"+i+"-->"+buffer.length);
			}
		} finally {
			file.close();
		}
		return null;
	}
}
