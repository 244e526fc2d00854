/*
 * Wraps either an APK asset path or a filesystem File behind one handle, and the asset flag fixed
 * at construction decides which branch each operation takes. Reading works for both kinds, while
 * writeData, remove, move and mkdir refuse assets and return false. Media helpers hand the
 * underlying descriptor to MediaPlayer or SoundPool. Bitmap helpers read the stream into memory
 * and decode it, skipping an optional three-byte marker. Failures are mostly logged and reported
 * as null, false, -1 or 0 instead of thrown.
 */
package com.jalvedex.game.utils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.game.GameCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CacheFileDescriptor {
  private File file;
  private String assetName;
  /**
   * Selects whether assetName or file is used; the constructor that sets one leaves the other
   * null.
   */
  private boolean asset;

  /**
   * create a CacheFileDescriptor from a pria content url
   */
  public static CacheFileDescriptor fromPriaContentUrl(String contentUrl) {
    if(contentUrl.startsWith("file:///android_asset/")) {
      return new CacheFileDescriptor(contentUrl.substring(22));
    }else{
      return new CacheFileDescriptor(EngineManager.getGameCache().getRelativeFile(contentUrl.substring(GameConstants.CONTENT_WEB_CACHE_PREFIX.length())));
    }
  }
  /**
   * assets
   */
  public CacheFileDescriptor(String assetName) {
    super();
    this.assetName = assetName;
    asset = true;
  }
  /**
   * files
   */
  public CacheFileDescriptor(File file) {
    super();
    this.file = file;
    asset = false;
  }
  
  public CacheFileDescriptor(File baseDir, String fileName) {
    super();
    this.file = new File(baseDir, fileName);
    asset = false;
  }
  
  private InputStream openAssetInput() {
    if(asset && assetName != null) {
      try {
        return EngineManager.getAssets().open(assetName);
      } catch (IOException e) {
        LogUtils.w(e, "Failed to openAssetInput %s", assetName);
        return null;
      }
    }else{
      LogUtils.w("not an asset fd");
      return null;
    }
  }
  private InputStream openFileInput() {
    if(!asset && file != null) {
      try {
        IOUtils.mkdirs(file);
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        LogUtils.w(e, "failed to open input");
        return null;
      }
    }else{
      LogUtils.w("not a valid file fd");
      return null;
    }
  }
  public InputStream openInput() {
    if(asset) {
      return openAssetInput();
    }else {
      return openFileInput();
    }
  }
  /**
   * Asset existence is answered by the given GameCache, while files are checked directly on disk.
   */
  public boolean exist(GameCache gameCache) {
    if(asset) {
      return gameCache.isInAssets(assetName);
    }else{
      return file.exists();
    }
  }
  /**
   * Returns 1 or 0 instead of a boolean, and asset entries always report 0, even when they name a
   * folder.
   */
  public int isDirectory() {
    if(asset) {
      return 0;
    }else{
      return file.isDirectory() ? 1 : 0;
    }
  }
  /**
   * Yields the asset's byte length from its descriptor, or -1 when this is not an asset, the name
   * is null or openFd throws, which it does for compressed assets. The descriptor is closed in
   * finally, even after the early return.
   */
  public int assetLength() {
    AssetFileDescriptor afd = null;
    try{
      if(asset && assetName != null) {
        afd = EngineManager.getAssets().openFd(assetName);
        return (int)afd.getLength();
      }
    }catch(Exception e) {
      LogUtils.e(e, "Failed to get assetLength %s", assetName);
    }finally {
      if(afd != null) {
        try {
          afd.close();
        } catch (IOException e) {
          LogUtils.w(e, "Failed to close fd");
        }
      }
    }
    return -1;
  }
  /**
   * -1 means a missing file or an unreadable asset length, while an existing empty file gives 0.
   */
  public int length() {
    if(asset) {
      return assetLength();
    }else if(file.exists()){
      return (int)file.length();
    }
    return -1;
  }
  /**
   * An absent file is created first. If its parent directory is missing, createNewFile throws and
   * false is returned. If the file appeared in the meantime, createNewFile returns false and
   * nothing is written.
   */
  public boolean writeData(byte[] data) {
    if(!asset) {
      if(!file.exists()) {
        boolean created;
        try {
          created = file.createNewFile();
        } catch (IOException e) {
          LogUtils.e("create new file %s failed", file.getAbsolutePath());
          return false;
        }
        if(!created) {
          return false;
        }
      }
      return IOUtils.writeBytesToFile(file, data);
    }
    return false;
  }
  public boolean remove() {
    if(!asset) {
      return file.delete();
    }else{
      return false;
    }
  }
  /**
   * Renames only from one file handle to another, and only when the target does not exist yet, so
   * an existing file is never overwritten. The result is whatever renameTo reports.
   */
  public static boolean move(CacheFileDescriptor from, CacheFileDescriptor to) {
    if(from.asset || to.asset) {
      return false;
    }
    if(to.file.exists()) {
      return false;
    }
    return from.file.renameTo(to.file);
  }
  /**
   * The source may be an asset or a file: its stream goes through IOUtils.dataFromStream, and the
   * bytes are handed to writeData, which creates the target when needed.
   */
  public static boolean copy(CacheFileDescriptor from, CacheFileDescriptor to) {
    if(to.asset) {
      return false;
    }
    return to.writeData(IOUtils.dataFromStream(from.openInput()));
  }
  /**
   * A level above 0 also creates missing parent directories, while 0 or less creates only the last
   * one. An existing path returns false.
   */
  public boolean mkdir(int level) {
    if(!asset) {
      if(file.exists()) {
        return false;
      }else{
        if(level > 0) {
          return file.mkdirs();
        }else{
          return file.mkdir();
        }
      }
    }else{
      return false;
    }
  }
  /**
   * Children keep the parent directory or asset folder; an asset listing error yields an empty
   * vector.
   */
  public Vector subFiles() {
    Vector v = new Vector();
    if(!asset) {
      String[] list = file.list();
      if(list != null) {
        for(int i = 0;i < list.length;i++) {
          v.add(new CacheFileDescriptor(file, list[i]));
        }
      }
    }else{
      try {
        String[] list = EngineManager.getAssets().list(assetName);
        if(list != null) {
          for(int i = 0;i < list.length;i++) {
            // An empty asset name stands for the asset root, so children get no leading slash;
            // listing img yields entries such as img/a.png.
            v.add(new CacheFileDescriptor(assetName.length() == 0 ? list[i] : assetName + "/" + list[i]));
          }
        }
      } catch (IOException e) {}
    }
    return v;
  }
  
  public boolean setMediaDataSource(MediaPlayer mediaPlayer) {
    if(asset) {
      AssetFileDescriptor afd = null;
      try {
        // An asset lives inside the APK file, so the player gets the shared descriptor plus the
        // start offset and length of just that slice.
        afd = EngineManager.getAssets().openFd(assetName);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        return true;
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
      }finally {
        if(afd != null) {
          try {
            afd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }else{
      InputStream is = openInput();
      if(is == null) {
        return false;
      }
      try {
        // The cast holds because, for non-assets, openInput returns either null or a
        // FileInputStream from openFileInput.
        mediaPlayer.setDataSource(((FileInputStream)is).getFD());
        return true;
      }catch(IllegalArgumentException ex) {
        LogUtils.e("failed to set media player data source");
      }catch (IllegalStateException ex) {
        LogUtils.e("failed to set media player data source");
      } catch (Exception e) {
        LogUtils.e("failed to set media player data source");
      } finally {
        IOUtils.close(is); // the player keeps its own copy of the descriptor
      }
    }
    return false;
  }
  
  /**
   * Returns the sound ID from SoundPool.load, or 0 when loading throws. Files are loaded by path,
   * and assets by descriptor slice.
   */
  public int loadSound(SoundPool soundPool, int priority) {
    if(!asset) {
      try{
        return soundPool.load(file.getAbsolutePath(), priority);
      }catch(Exception e) {
        LogUtils.e("Failed to load file :%s", file.getAbsoluteFile());
        return 0;
      }
    }else{
      AssetFileDescriptor afd = null;
      try{
        afd = EngineManager.getAssets().openFd(assetName);
        return soundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), priority);
      }catch(Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
        return 0;
      }finally {
        if(afd != null) {
          try {
            afd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
  }
  
  public boolean isAsset() {
    return asset;
  }
  
  /**
   * For files, the opened stream is not closed here, so the returned descriptor stays tied to that
   * stream.
   */
  public FileDescriptor getFileDescriptor() {
    if(!asset) {
      InputStream is = openInput();
      if(is != null) {
        try {
          return ((FileInputStream)is).getFD();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }else{
      AssetFileDescriptor afd = null;
      try{
        afd = EngineManager.getAssets().openFd(assetName);
        return afd.getFileDescriptor();
      }catch(Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
      }finally {
        if(afd != null) {
          try {
            afd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Shared by all instances and created on the first getBitmap call, so its 16 KB inTempStorage
   * buffer is reused by every decode on that path.
   */
  private static BitmapFactory.Options globalOptions;
  public Bitmap getBitmap() {
    InputStream is = null;
    Bitmap bitmap = null;
    try {
      if(globalOptions == null) {
        globalOptions = new BitmapFactory.Options();
        globalOptions.inTempStorage = new byte[16 * 1024];
      }
      is = openInput();
      // A null stream from openInput makes the helper throw, and the catch below turns that into a
      // null result.
      return getBitmapFromInputStream(is, globalOptions);
    }catch(Exception e) {
      bitmap = null;
    } finally {
      IOUtils.close(is);
    }
    return bitmap;
  }
  
  /**
   * Sizes the buffer from available() and fills it with a single read. A leading PPY marker is
   * then skipped, so a 103-byte stream starting with PPY decodes bytes 3 to 102, which is 100
   * bytes. An empty stream throws on the marker check, and both callers catch that and return
   * null.
   */
  private static Bitmap getBitmapFromInputStream(InputStream input, BitmapFactory.Options options) {
    Bitmap bitmap = null;
    try {
      int size = input.available();
      byte[] data = new byte[size];
      input.read(data, 0, size);
      int offset = 0;
      if(data[0] == 80 && data[1] == 80 && data[2] == 89) { //PPY
        offset = 3;
      }
      // decodeByteArray returns null when the bytes are not a decodable image.
      bitmap = BitmapFactory.decodeByteArray(data, offset, data.length - offset, options);
    } catch (IOException e1) {
      e1.printStackTrace();
      bitmap = null;
    }
    return bitmap;
  }
  public Bitmap bitmapFromFD(Bitmap.Config config) {
    InputStream is = null;
    Bitmap bitmap = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = config;
      is = openInput();
        
      bitmap = getBitmapFromInputStream(is, options);
      
      // inPreferredConfig is only a hint, so a bitmap decoded in another config is copied into the
      // requested one and the original recycled. ARGB_8888 requests keep whatever was decoded, and
      // a null decode fails on getConfig and ends as null through the catch.
      if(bitmap.getConfig() != config && config != Bitmap.Config.ARGB_8888) {
        Bitmap old = bitmap;
        bitmap = bitmap.copy(config, false);
        old.recycle();
      }
    }catch(Exception e) {
      bitmap = null;
    } finally {
      IOUtils.close(is);
    }
    return bitmap;
  }
}
