/*
 * Copies an app's APK and data files between the app's locations and a temporary backup area,
 * going through the system "backup" service whenever the files cannot be read directly. For
 * backup, the service streams typed records over a pipe, and this code reads them with timed
 * reads, checks that each path stays inside the target, writes the files and sets their modes. For
 * restore, a runner thread walks the source tree and writes records into a duplicate of the pipe's
 * write end while the service is handed the pipe. One CopyByBackupAgent, kept in a static field,
 * does all the work. Its dcpResult field carries the runner thread's outcome back to copy() after
 * a join.
 */
package com.teltario.backuprestore;

import com.teltario.device.backup.IBackupManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LauncherInfo;
import com.teltario.backuprestore.utils.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import libcore.io.Libcore;

/**
 * Thin public front over a single shared CopyByBackupAgent; every instance forwards copy and
 * copyApk calls to it.
 */
public class AppDataCopyHelper {
	/**
	 * Created by the first constructor call and reused by every later instance, so dcpResult and
	 * finishCopy are shared across all of them.
	 */
	static CopyByBackupAgent mCopyHelper = null;
	public AppDataCopyHelper(){
		if(mCopyHelper == null)
			mCopyHelper = new CopyByBackupAgent();
	}
	
	/**
	 * Source and destination paths for one copy job; copy() rejects a plain instance with a
	 * ClassCastException, so callers pass an AgentCopyInfo.
	 */
	public static class CopyObjectInfo{
		String srcPath;
		String destPath;
		public CopyObjectInfo(String src, String dest){
			srcPath = src;
			destPath = dest;
		}
	}
	
	/**
	 * Carries the package, the direction (isBackup true reads from the service, false restores
	 * into it) and the mask flag for one backup-agent copy.
	 */
	public static class AgentCopyInfo extends CopyObjectInfo {
		/**
		 * When true on restore, dataCopy sends only files whose name matches
		 * LauncherInfo.LAUNCHER_FILENAME_FROMASKSOURCE, while still walking every directory.
		 */
		boolean mBmask = false;
		boolean isBackup;
		PackageInfo pkgInfo;
		public AgentCopyInfo(PackageInfo pkgInfo, String srcPath, String destPath, boolean isBackup){
			super(srcPath,destPath);
			this.pkgInfo = pkgInfo;
			this.isBackup = isBackup;
		}
		public AgentCopyInfo(PackageInfo pkgInfo, String srcPath, String destPath, boolean isBackup, boolean bmask){
			super(srcPath,destPath);
			this.pkgInfo = pkgInfo;
			this.isBackup = isBackup;
			this.mBmask = bmask;
		}
	}
	
	/**
	 * Returns false on any failure inside the agent; throws ClassCastException if copyInfo is not
	 * an AgentCopyInfo.
	 */
	public boolean copy(CopyObjectInfo copyInfo){
		return mCopyHelper.copy(copyInfo);
	}
	
	/**
	 * Copies the APK into BACKUP_TEMP_META_FULLPATH + appPkg + "/" + the APK's file name.
	 */
	public boolean copyApk(String appPkg, ApplicationInfo appInfo,BackupAsyncTask backupAsyncTask) throws IOException, RemoteException{
		return mCopyHelper.copyApk(appPkg, appInfo, backupAsyncTask);
	}
	
	/**
	 * Holds the pipe protocol, the timed readers and the restore runner; its fields are written by
	 * the runner thread and read by copy().
	 */
	private class CopyByBackupAgent{
		private static final String TAG = "CopyByBackupAgent";
		/**
		 * Outcome of the last restore runner; copy() reads it only after joining the runner
		 * thread.
		 */
		boolean dcpResult = true;
		/**
		 * Set to true in the runner's finally block once its copy attempt ends, whether it
		 * succeeded or failed.
		 */
		boolean finishCopy = false;
		
		/**
		 * Example: sourceDir /x/base.apk with package p is written to BACKUP_TEMP_META_FULLPATH +
		 * "p/base.apk", either by the service or by a direct stream copy.
		 */
		private boolean copyApk(String pkgName, ApplicationInfo appInfo, BackupAsyncTask backupAsyncTask) throws IOException, RemoteException{
			File src = new File(appInfo.sourceDir);
			if (!checkApkCanRead(src)) {
				// the apk is not readable here, let BackupManagerService stream it through a pipe
				try {
		          IBackupManager bm = IBackupManager.Stub.asInterface(
		                  ServiceManager.getService("backup"));
		          // pipes[0] is read here; the pipe pair is passed to the service together with
		          // the target path so that it can stream the APK back.
		          ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
		          boolean installResult = bm.appBackupApkCopy(appInfo.sourceDir, GeneralUtils.BACKUP_TEMP_META_FULLPATH +pkgName+"/"+src.getName(), pipes);
		          if (!installResult) {
		        	  return false;
		          }
		          boolean dataCopyResult = true;
		          DataInputStream in = null;
		          FileOutputStream out = null;
		          // Reads run on pool threads so that each one can be bounded by a one-second
		          // Future.get timeout instead of blocking this thread.
		          ExecutorService executor = Executors.newFixedThreadPool(2);
            	  try {
		            	 in = new DataInputStream(new 
		            			 FileInputStream(pipes[0].getFileDescriptor()));

			            byte[] buffer = new byte[16 * 1024];
			            final Callable<Integer> callableReadIntTask = new CallableReadIntTask(in);
			            final Callable<Long> callableReadLongTask = new CallableReadLongTask(in);
			            final CallableReadTask callableReadTask = new CallableReadTask(in);

			                // The service sends one record: int name length, the path bytes, int
			                // mode, long size, then exactly size content bytes.
			                final int nameLen = readInt(executor, callableReadIntTask);
			                final byte[] tmpBuff = new byte[nameLen];
			                read(executor, callableReadTask, tmpBuff, 0, tmpBuff.length);
			                final String filePath = new String(tmpBuff);
			                // Rejects any path that resolves outside the package's temp folder
			                // before a file is opened for writing.
			                if (!isWithinDir(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName, filePath)) {
			                	throw new IOException("Unexpected apk path from agent: " + filePath);
			                }
			                final int st_mode = readInt(executor, callableReadIntTask);
			                final long fileSize = readLong(executor, callableReadLongTask);
			                
			                out = new FileOutputStream(filePath);
			                // Stops early if the service reports failure, so a partly written file
			                // can remain; the result check at the end then returns false.
			                for (long size = fileSize; bm.getDataCopyResult() && size > 0;) {
			                	// Reads at most one buffer at a time; for a 40000-byte file with
			                	// full reads the chunks are 16384, 16384 and 7232.
			                	int readObjectSize = (int) ((size > buffer.length) ? buffer.length: size);
			                    int readlength = read(executor, callableReadTask, buffer, 0, readObjectSize);
			                    out.write(buffer, 0, readlength);
			                    size -= readlength;
			                }
			                out.flush();
			                // Applies the mode bits the service sent for the file.
			                Libcore.os.chmod(filePath, st_mode);
			             } catch (IOException e) {
			                 Log.i(TAG, "Caught exception reading from agent", e);
			                 dataCopyResult = false;
			             } catch (NullPointerException e) {
			                 Log.e(TAG, "Caught exception getting pipe file descriptor", e);
			                 dataCopyResult = false;
			             } catch (InterruptedException e) {
			                  Log.e(TAG, "Caught InterruptedException reading from agent", e);
			                  dataCopyResult = false;
			              } catch (ExecutionException e) {
			                  Log.e(TAG, "Caught ExecutionException reading from agent", e);
			                  dataCopyResult = false;
			              } catch (TimeoutException e) {
			                  Log.e(TAG, "Caught TimeoutException reading from agent", e);
			                  dataCopyResult = false;
			              } catch (Exception e) {
			                  Log.e(TAG, "Caught Exception reading from agent", e);
			                  dataCopyResult = false;
			              }finally {
			            	  FileUtils.closeStream(in);
			            	  FileUtils.closeStream(out);
			            	  executor.shutdownNow();
			              }

		              // Both pipe ends are closed even if closing pipes[0] throws, because the
		              // close of pipes[1] sits in the finally block.
		              try {
		                  if (pipes != null) {
		                      try {
		                          if (pipes[0] != null) {
		                              pipes[0].close();
		                          }
		                      } finally {
		                          if (pipes[1] != null) {
		                              pipes[1].close();
		                          }
		                      }
		                  }
		              } catch (IOException e) {
		                  Log.w(TAG, "can't close pipes!");
		                  e.printStackTrace();
		              }

		              // Success needs both the local read to have completed and the service to
		              // report its own copy as successful.
		              if(dataCopyResult == false){
		            	  return false;
		              }
		              return bm.getDataCopyResult();
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} catch (SecurityException e) {
					e.printStackTrace();
					return false;
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
					return false;
				}
			}else{
				// The APK is readable here, so it is streamed straight into the temp folder
				// without involving the service.
				FileInputStream srcIn = new FileInputStream(appInfo.sourceDir);
				FileOutputStream destOut;
				try {
					destOut = new FileOutputStream(GeneralUtils.BACKUP_TEMP_META_FULLPATH +pkgName+"/"+src.getName());
				} catch (IOException e) {
					FileUtils.closeStream(srcIn);
					throw e;
				}
				byte[] bb = new byte[2048];  
				int readCount = 0;
				try{
					// The loop ends at end of file or when the task is cancelled; either way the
					// method returns true afterwards.
					while(true){
						readCount = srcIn.read(bb);
						if(readCount == -1 || backupAsyncTask.isCancelled())
							break;
						else{
							destOut.write(bb, 0, readCount);
						}
					}
				}finally{
					FileUtils.closeStream(destOut);
					FileUtils.closeStream(srcIn);
				}
				
				return true;
			}          
		}
		
	   /**
	    * Only the direct read permission is checked; an unreadable file sends copyApk through the
	    * backup service instead.
	    */
	   private boolean checkApkCanRead(File file){
		   return file.canRead();
	   }

	   /**
	    * Compares canonical paths so that ".." and symlinks are resolved before the prefix test.
	    */
	   private boolean isWithinDir(String baseDir, String path) throws IOException {
		   String base = new File(baseDir).getCanonicalPath();
		   String target = new File(path).getCanonicalPath();
		   // The separator suffix keeps siblings out: with base /a/b, /a/b/c passes, while /a/bc
		   // and /a/b/../c (canonical /a/c) fail.
		   return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	   }
		 
	   /**
	    * Waits at most 1000 ms for four bytes; a timeout raises TimeoutException, which ends the
	    * whole copy as a failure.
	    */
	   private int readInt(ExecutorService executor, Callable<Integer> callable) throws InterruptedException, ExecutionException, TimeoutException{
		   Future<Integer> future = executor.submit(callable);
		   return future.get(1000, TimeUnit.MILLISECONDS).intValue();
	   }

	   private long readLong(ExecutorService executor, Callable<Long> callable) throws InterruptedException, ExecutionException, TimeoutException{
		   Future<Long> future = executor.submit(callable);
		   return future.get(1000, TimeUnit.MILLISECONDS).longValue();
	   }

	   /**
	    * The shared task's buffer parameters are set before each submit; each call waits for its
	    * result before the next setParam, so reuse works. It returns the byte count from one read,
	    * which can be less than length.
	    */
	   private int read(ExecutorService executor, CallableReadTask callable, byte[] buffer, int offset, int length) throws InterruptedException, ExecutionException, TimeoutException{
		   callable.setParam(buffer, offset, length);
		   Future<Integer> future = executor.submit(callable);
		   return future.get(1000, TimeUnit.MILLISECONDS).intValue();
	   }
		
		/**
		 * For a restore it feeds the service through a runner thread; for a backup it reads the
		 * records the service streams back. The result is true only if both the local flag and
		 * bm.getDataCopyResult() are true. Checked failures return false, and a non-AgentCopyInfo
		 * throws ClassCastException.
		 */
		private boolean copy(CopyObjectInfo copyObjectInfo) {
			LogUtils.showLog(TAG, "start copy...");
			if (copyObjectInfo instanceof AgentCopyInfo) {
			    try {
					AgentCopyInfo copyInfo = (AgentCopyInfo)copyObjectInfo;
					LogUtils.showLog(TAG, "    binding BackupManagerService...");
					IBackupManager bm = IBackupManager.Stub.asInterface(
			                ServiceManager.getService("backup"));
			    	ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
					boolean dataCopyResult = true;
			    	
			    	boolean noNewMethod = false;
			    	// Restore direction: the service owns the destination, and this process only
			    	// supplies the data.
			    	if(copyInfo.isBackup==false){
				    	//[Step 1.1] check whether BackupManagerService has the new restore method
			    		try{
			    			// The return value is ignored; the call only probes whether the method
			    			// exists, which a NoSuchMethodError answers.
			    			bm.hasNewRestoreMethod();
			    		} catch (RemoteException e) {
			                e.printStackTrace();
			                return false;
			    		} catch (SecurityException es) {
			                es.printStackTrace();
			                return false;
			            } catch (NoSuchMethodError e) {
			                noNewMethod = true;
			            }
			    		
			    		// With the older service, appBackupDataCopy handles the restore on its
			    		// own, and no runner thread is started.
			    		if(noNewMethod){
			    			//[Step 1.2] if old version, call old method 
					    	LogUtils.showLog(TAG, "restore calling appBackupDataCopy...");
					    	boolean result = bm.appBackupDataCopy(copyInfo.pkgInfo, copyInfo.srcPath,
									copyInfo.destPath, copyInfo.isBackup, pipes);
					    	if(result==false){
						    	return false;
					    	}
			    		}else{
			    			//[Step 2.1] if new version, AppDataCopyHelper writes the data itself
			    			//[Step 2.2] the runner writes through a duplicate of pipe[1]
			    			AppBackupDataCopyRunner copyRunner;
			    			// The runner keeps its own duplicate of pipes[1], so the original can
			    			// be closed right after.
			    			if(copyInfo.mBmask)
			    				copyRunner = new AppBackupDataCopyRunner(copyInfo.srcPath, copyInfo.destPath, pipes[1], copyInfo.mBmask);
			    			else
			    				copyRunner = new AppBackupDataCopyRunner(copyInfo.srcPath, copyInfo.destPath, pipes[1]);
			    			
			    			//[Step 2.3] release original pipe[1]
			    			Log.d(TAG, "    close original pipe[1]...");
			    			// Once the original is closed, the runner's duplicate is the only
			    			// write end in this process, so the reader sees end of stream when the
			    			// runner closes it.
			    			pipes[1].close();
			                pipes[1] = null;
			                
			                //[Step 2.4] Start AppBackupDataCopyRunner thread
			                Log.d(TAG, "    start AppBackupDataCopyRunner thread...");
			                Thread copyThread = new Thread(copyRunner);
			                copyThread.start();
			                
							// If the service refuses, this returns false without joining the
							// runner thread or closing pipes[0].
							boolean result = bm.appBackupDataRestore(copyInfo.pkgInfo, pipes);
							if(result==false)
						    	return false;
							// Closing the read end before the join keeps a runner still writing
							// from waiting on a full pipe with no reader.
							pipes[0].close();
							pipes[0] = null;
							// join makes the runner's write to dcpResult visible to this thread
							// before it is read.
							copyThread.join();
							dataCopyResult = dcpResult;
			    		}
			    	}else{
				    	// Backup direction: the service writes typed records into pipes[1], and
				    	// this code reads them from pipes[0].
				    	LogUtils.showLog(TAG, "backup calling appBackupDataCopy...");
						boolean result = bm.appBackupDataCopy(copyInfo.pkgInfo, copyInfo.srcPath,
								copyInfo.destPath, copyInfo.isBackup, pipes);

				    	if(result==false){
					    	return false;
				    	}
				    	
						  DataInputStream in = null;
				          FileOutputStream out = null;
				          // Same timed-read setup as copyApk; the pool is shut down in the finally
				          // block below.
				          ExecutorService executor = Executors.newFixedThreadPool(2);
				          try {
				             in = new DataInputStream(new 
				            		 FileInputStream(pipes[0].getFileDescriptor()));
				             
				            byte[] buffer = new byte[16 * 1024];
				    		final Callable<Integer> callableReadIntTask = new CallableReadIntTask(in);
				    		final Callable<Long> callableReadLongTask = new CallableReadLongTask(in);
				    		final CallableReadTask callableReadTask = new CallableReadTask(in);
				            // The loop ends on a type of zero or less (such as the four zero bytes
				            // onDataCopy writes as a terminator), on a local failure, or when the
				            // service reports failure. A timeout throws and leaves the loop.
				            while (dataCopyResult && bm.getDataCopyResult()) {
				                int dataObjectType = readInt(executor, callableReadIntTask);
			                	int readlength = 0;

				                // Type values of zero or below end the stream.
				                if (dataObjectType > 0) {
				                	// Java matches case 2 before falling to default whatever the
				                	// label order, so type 2 is a directory and any other positive
				                	// type is a file.
				                	switch (dataObjectType) {
				                	default: {
				                		readlength = readInt(executor, callableReadIntTask);
				                		byte[] tmpBuff = new byte[readlength];
				                		read(executor, callableReadTask, tmpBuff, 0, tmpBuff.length);
				                		String filePath = new String(tmpBuff);
				                		int st_mode = readInt(executor, callableReadIntTask);
				                		long fileSize = readLong(executor, callableReadLongTask);
				                		// The file path must resolve inside destPath or the whole
				                		// backup fails.
				                		if (!isWithinDir(copyInfo.destPath, filePath)) {
				                			throw new IOException("Unexpected file path from agent: " + filePath);
				                		}
				                		out = new FileOutputStream(filePath);
				                		try {
				                			LogUtils.showLog(TAG, "    writing backup file: "+filePath+", mode: "+st_mode);
				                			// The service result is checked before every chunk, so
				                			// a service-side failure stops a large file part way
				                			// through.
				                			for (long size = fileSize; size > 0;) {
				                				if (!bm.getDataCopyResult()) {
				                					throw new IOException("BackupManagerService DataCopy failed when AppDataCopyHelper is writting.");
				                				}
												int readObjectSize = (int) ((size > buffer.length) ? buffer.length: size);
				                				int nRead = read(executor, callableReadTask, buffer, 0, readObjectSize);
				                				out.write(buffer, 0, nRead);
				                				size -= nRead;
				                			}
				                			// Sets the file's mode from the value sent in its
				                			// record, after all its bytes have been written.
				                			Libcore.os.chmod(filePath, st_mode);
				                			LogUtils.showLog(TAG, "    successfully written backup file: "+filePath);
				                		} finally {
				                			// A failed close marks the backup failed but still
				                			// lets the loop continue to the next record.
				                			if (!FileUtils.closeStream(out)) {
				                				dataCopyResult = false;
				                			}
				                		}
				                		break;
				                	}
				                	// Directory record: int path length, path bytes and int mode,
				                	// with no size or content.
				                	case 2: {
				                		readlength = readInt(executor, callableReadIntTask);
				                		byte[] tmpBuff = new byte[readlength];
				                		read(executor, callableReadTask, tmpBuff, 0, tmpBuff.length);
				                		String dirPath = new String(tmpBuff);
				                		if (!isWithinDir(copyInfo.destPath, dirPath)) {
				                			throw new IOException("Unexpected dir path from agent: " + dirPath);
				                		}

				                		int st_mode = readInt(executor, callableReadIntTask);

				                				// An existing directory is left as it is apart from
				                				// its mode; a failed mkdirs skips the chmod and ends
				                				// the loop through dataCopyResult.
				                				if(!new File(dirPath).exists()){
				                					if(!FileUtils.mkdirs(dirPath)){
				                				dataCopyResult = false;
				                				Log.e(TAG, "create dir " + dirPath + " failed");
				                						}
				                					}
				                						if (dataCopyResult)
				                					Libcore.os.chmod(dirPath, st_mode);
				                				break;
				                			}
				                		}

				                    } else {
				                        break;
				                    }
				            }
				          } catch (IOException e) {
				             Log.w(TAG, "Caught exception reading from agent", e);
				             dataCopyResult = false;
				          } catch (NullPointerException e) {
				              Log.e(TAG, "Caught exception getting pipe file descriptor", e);
				              dataCopyResult = false;
				          } catch (InterruptedException e) {
				                  Log.e(TAG, "Caught InterruptedException reading from agent", e);
				                  dataCopyResult = false;
				          } catch (ExecutionException e) {
				                  Log.e(TAG, "Caught ExecutionException reading from agent", e);
				                  dataCopyResult = false;
				          } catch (TimeoutException e) {
				                  Log.e(TAG, "Caught TimeoutException reading from agent", e);
				                  dataCopyResult = false;
				          } catch (Exception e) {
				                  Log.e(TAG, "Caught Exception reading from agent", e);
				                  dataCopyResult = false;
				          }finally {
				            	  FileUtils.closeStream(in);
				            	  executor.shutdownNow();
				            	  // Tear-down is sent to the service whether the read loop
				            	  // finished, failed or timed out.
				            	  bm.appBackupTearDown(copyInfo.pkgInfo);
				              }
			    	}

			         // Any pipe end still open is closed here; ends already closed in the restore
			         // branch were set to null.
			         try {
			        	  if(pipes != null) {
			        		  LogUtils.showLog(TAG, "start close pipes[0] & pipes[1]...");
			        		  if(pipes[0] != null)
			        			  pipes[0].close();
			        		  if(pipes[1] != null)
			        			  pipes[1].close();
			        	  }

			        	  if (copyInfo.isBackup) {
			        		  String destPath = copyInfo.destPath;
			        		  // split treats the prefix as a regular expression; for destPath
			        		  // equal to the prefix plus "com.x", the last piece is "com.x", and
			        		  // BACKUP_TEMP_META_FULLPATH + "com.x/com.x/cache" is deleted.
			        		  String[] ms = destPath.split(GeneralUtils.BACKUP_TEMP_META_FULLPATH);
			        		  String pkgName = ms[ms.length - 1];
			        		  File dataFolder = new File(GeneralUtils.BACKUP_TEMP_META_FULLPATH+pkgName+"/"+pkgName+"/cache");
			        		  if (dataFolder.exists()) {
			        			  FileUtils.del2(dataFolder.getAbsolutePath());
			        		  }
			        	  }
			          } catch(IOException e) {
			        	  Log.w(TAG, "can't close pipes");
			                  e.printStackTrace();
			          }

			          // A local success still fails if the service reports that its side of the
			          // copy failed.
			          boolean result = false;
			          if(dataCopyResult && bm.getDataCopyResult())
			        	  result = true;

			          LogUtils.showLog(TAG, "    return result: "+result);
			          return result;
			      } catch (RemoteException e) {
			                     e.printStackTrace();
			                     return false;
			      } catch (IOException e) {
			                     e.printStackTrace();
			                     return false;
			      } catch (SecurityException e) {
			                     e.printStackTrace();
			                     return false;
			      } catch (NoSuchMethodError e) {
			             e.printStackTrace();
			             return false;
			      } catch (RuntimeException e) {
			             e.printStackTrace();
			             return false;
			      } catch (Exception e) {
			             e.printStackTrace();
			             return false;
			      }
			      }
				else{
					throw new ClassCastException("cannot cast "+copyObjectInfo+" to AgentCopyInfo obj");
				}
		}
		
		/**
		 * Restore writer thread: walks mSrcPath and writes records into its own duplicated pipe
		 * end, which it closes when done.
		 */
		class AppBackupDataCopyRunner implements Runnable{
			String mSrcPath;
			String mDestPath;
			ParcelFileDescriptor mPipe;
			boolean mBmask = false;
			
			AppBackupDataCopyRunner(String srcPath, String destPath, ParcelFileDescriptor pipe) throws IOException{
				mSrcPath = srcPath;
				mDestPath = destPath;
				// The duplicate gives this runner a descriptor of its own, so the caller can close
				// pipes[1] without cutting off the writer.
				mPipe = ParcelFileDescriptor.dup(pipe.getFileDescriptor());
			}

			AppBackupDataCopyRunner(String srcPath, String destPath, ParcelFileDescriptor pipe, boolean bmask) throws IOException{
				mSrcPath = srcPath;
				mDestPath = destPath;
				mPipe = ParcelFileDescriptor.dup(pipe.getFileDescriptor());
				mBmask = bmask;
			}

			public void run() {
				Log.i(TAG, "start AppBackupDataCopyRunner running...");
				String tag = "AppBackupDataCopyRunner";
				
				// Deletes a cache folder directly under the source path before sending anything,
				// ignoring any error.
				File dataFolder = new File(mSrcPath+"/cache");
				try{
					if (dataFolder.exists()) {
						FileUtils.del2(dataFolder.getAbsolutePath());
					}
						
				}catch(Exception e){}
				try{
					dcpResult = true;
					if(mBmask)
						dcpResult = onDataCopy(mSrcPath, mDestPath, mPipe, mBmask);
					else
						dcpResult = onDataCopy(mSrcPath, mDestPath, mPipe);
					
				} catch (Exception e) {
					Log.e(tag,"    got RemoteException");
					dcpResult = false;
				}finally{
			    	// Closing the duplicate is what lets the service's side of the pipe reach end
			    	// of stream.
			    	finishCopy = true;
			    	try {
			        	mPipe.close();
					} catch (IOException e) {
						Log.e(tag,"copy failed due to BackupAgent exception",e);
					}
			    }
			}
		}
		
		/**
		 * Writes the data records and then four zero bytes, read as an int 0 that ends the stream;
		 * the terminator is sent even after a failed copy. With a null pipe nothing is written,
		 * and it returns true unless dataCopy throws.
		 */
		private boolean onDataCopy(String src, String dest, ParcelFileDescriptor pipe, boolean bmask) {
			Log.i(TAG, "start onDataCopy...");
			DataOutputStream amos = null;
			FileOutputStream fos = null;
			
			boolean result = true;
			try{
				if(pipe != null) {
					fos = new FileOutputStream(pipe.getFileDescriptor());
					amos = new DataOutputStream(fos);	
				}
				if(bmask)
					dataCopy(src, dest, amos, bmask); 
				else
					dataCopy(src, dest, amos); 
	        } catch (Exception e) {
	        	Log.e(TAG, "exception happened during copying", e);
	        	result = false;
	        } finally {
	        	Log.d(TAG, "    finally onDataCopy...");
				if(amos != null) {
					try {
						Log.d(TAG, "    write EOF signal in onDataCopy...");
						byte[] flag = new byte[4];
						flag[0]=flag[1]=flag[2]=flag[3]=0;
						amos.write(flag);
					}
					catch (Exception e) {
						Log.e(TAG, "Unable to finalize backup stream!", e);
						result = false;
					}
				}
	        }
			Log.d(TAG, "    retunrn result in onDataCopy: "+result);
			return result;
		}
		
		/**
		 * Same as the masked variant, except that every file under src is sent.
		 */
		private boolean onDataCopy(String src, String dest, ParcelFileDescriptor pipe) {
			Log.i(TAG, "start onDataCopy...");
			DataOutputStream amos = null;
			FileOutputStream fos = null;
			
			boolean result = true;
			try{
				if(pipe != null) {
					fos = new FileOutputStream(pipe.getFileDescriptor());
					amos = new DataOutputStream(fos);	
				}
				dataCopy(src, dest, amos); 
	        } catch (Exception e) {
	        	Log.e(TAG, "exception happened during copying", e);
	        	result = false;
	        } finally {
	        	Log.d(TAG, "    finally onDataCopy...");
				if(amos != null) {
					try {
						Log.d(TAG, "    write EOF signal in onDataCopy...");
						byte[] flag = new byte[4];
						flag[0]=flag[1]=flag[2]=flag[3]=0;
						amos.write(flag);
					}
					catch (Exception e) {
						Log.e(TAG, "Unable to finalize backup stream!", e);
						result = false;
					}
				}
	        }
			Log.d(TAG, "    retunrn result in onDataCopy: "+result);
			return result;
		}
		
	    /**
	     * Directories are always walked with the mask passed on; a single file is sent only if its
	     * name matches, ignoring case. A missing src sends nothing.
	     */
	    private void dataCopy(String src, String dest, DataOutputStream amos, boolean bmask) throws Exception {
		      	File file = new File(src);
				if(file.exists()){
					if (file.isDirectory()){
						if(bmask)
							copyFolder2Path(src, dest, amos, true);
						else
							copyFolder2Path(src, dest, amos);
					} 
					else{
						if(bmask){
							Log.d("CopyByBackupAgent", "srcFile.getName():"+file.getName());
							if(file.getName().equalsIgnoreCase(LauncherInfo.LAUNCHER_FILENAME_FROMASKSOURCE)){
								copyFile2Path(src, dest, amos);
							}
						}else
							copyFile2Path(src, dest, amos);
					}
				}
		}
		
	    /**
	     * A missing src sends nothing; a directory is walked and a regular file is sent as one
	     * file record.
	     */
	    private void dataCopy(String src, String dest, DataOutputStream amos) throws Exception {
			File file = new File(src);
			if(file.exists()){
				if (file.isDirectory())
					copyFolder2Path(src, dest, amos); 
				else 
					copyFile2Path(src, dest, amos);
			}
		}
	    
	    /**
	     * Sends a type-2 record for dest/<name> only when that path does not exist from this
	     * process's view, then recurses into each child with dest/<name> as its destination.
	     */
	    private void copyFolder2Path(String src, String dest, DataOutputStream amos, boolean bmask) throws Exception {
	        File srcFile = new File(src);
			File destFile = new File(dest+ "/"+srcFile.getName());
			boolean result = true;
			if(!destFile.exists()){
				if (amos != null) {
					try {
						try {
							amos.writeInt(2);
							amos.writeInt(destFile.getAbsolutePath().getBytes().length);
							amos.write(destFile.getAbsolutePath().getBytes());
							amos.flush();
						} catch(IOException e){
							Log.e(TAG, "create dir fail", e);
							throw e;
						}
					} catch (Exception e) {
						Log.e(TAG, "get file permission exception", e);
						throw e;
					} 
				}
			}
			
			if (result) {
				// listFiles returns null for an I/O error or a non-directory, in which case no
				// children are sent.
				File[] files= srcFile.listFiles();
				if (files != null) {
					for (File file : files)
					{
						if(bmask)
							dataCopy(file.getAbsolutePath(), destFile.getAbsolutePath(), amos, true);
						else
							dataCopy(file.getAbsolutePath(), destFile.getAbsolutePath(), amos);
					}
				}
			}
		}
	    
	    /**
	     * Unmasked form: every file under the folder is sent.
	     */
	    private void copyFolder2Path(String src, String dest, DataOutputStream amos) throws Exception
		{
	        File srcFile = new File(src);
			File destFile = new File(dest+ "/"+srcFile.getName());
			boolean result = true;
			if(!destFile.exists()){
				if (amos != null) {
					try {
						try {
							amos.writeInt(2);
							amos.writeInt(destFile.getAbsolutePath().getBytes().length);
							amos.write(destFile.getAbsolutePath().getBytes());
							amos.flush();
						} catch(IOException e){
							Log.e(TAG, "create dir fail", e);
							throw e;
						}
					} catch (Exception e) {
						Log.e(TAG, "get file permission exception", e);
						throw e;
					} 
				}
			}
			
			if (result) {
				File[] files= srcFile.listFiles();
				if (files != null) {
					for (File file : files)
					{
						dataCopy(file.getAbsolutePath(), destFile.getAbsolutePath(), amos);
					}
				}
			}
		}

		/**
		 * Writes one type-1 record: path length, path bytes, mode, length and then the file's
		 * bytes. The path sent is dest/<name>. With a null stream nothing is sent.
		 */
		private void copyFile2Path(String src, String dest, DataOutputStream amos) throws Exception
		{
			File srcFile = new File(src);
			File destFile = new File(dest+ "/"+srcFile.getName());
			int st_mode = 33200; // fixed mode sent for every file: regular file, rw-rw----
			
			if (amos != null) {
				try{
					FileInputStream srcIn = new FileInputStream(src);
					Log.d(TAG, "    start backup writting in copyFile2Path from "+src+", st_mode: "+st_mode);
					try {
						// The path is encoded with the platform default charset, and the reader
						// decodes it with new String, which uses the same default.
						amos.writeInt(1);
						amos.writeInt(destFile.getAbsolutePath().getBytes().length);
						amos.write(destFile.getAbsolutePath().getBytes());
						amos.writeInt(st_mode);
						// The size is taken from srcFile.length() when the header is written; the
						// loop after it then sends the file's bytes until end of file.
						amos.writeLong(srcFile.length());

						byte[] bb = new byte[2048];
						while(true){
							int readCount = srcIn.read(bb);
							if(readCount == -1) break;
							else{
								amos.write(bb, 0, readCount);
							}
						}
						amos.flush();
					} finally {
						srcIn.close();
					}
				}catch (IOException e){
					Log.e(TAG, "read data IO exception ", e);
					throw e;
				}catch (Exception e) {
					Log.e(TAG, "read data  exception ", e);
					throw e;
				}
				
			}		
		}
	}

	/**
	 * Runs one readInt on the shared stream so that the caller can bound the wait with a Future
	 * timeout.
	 */
	private class CallableReadIntTask implements Callable<Integer> {
		  private DataInputStream inStream;

		  public CallableReadIntTask(DataInputStream in) {
		     inStream = in;
		  }

		  public Integer call() throws Exception {
			  return inStream.readInt();
		  }
	}

	/**
	 * Runs one readLong on the shared stream for the 8-byte file sizes in each file record.
	 */
	private class CallableReadLongTask implements Callable<Long> {
		  private DataInputStream inStream;

		  public CallableReadLongTask(DataInputStream in) {
		     inStream = in;
		  }

		  public Long call() throws Exception {
			  return inStream.readLong();
		  }
	}

	/**
	 * Reusable read task: the buffer, offset and length are set through setParam before each
	 * submit.
	 */
	private class CallableReadTask implements Callable<Integer> {
		  private DataInputStream inStream;
		  private byte[] buffer;
		  private int offset;
		  private int length;

		  public CallableReadTask(DataInputStream in) {
		     inStream = in;
		  }

		  void setParam(byte[] buffer, int offset, int length) {
			  this.buffer = buffer;
			  this.offset = offset;
			  this.length = length;
		  }

		  /**
		   * Returns the count from a single read, which is -1 at end of stream or possibly fewer
		   * bytes than length.
		   */
		  public Integer call() throws Exception {
			  int readBytes = inStream.read(buffer, offset, length);
			  return readBytes;
		  }
	}
}
