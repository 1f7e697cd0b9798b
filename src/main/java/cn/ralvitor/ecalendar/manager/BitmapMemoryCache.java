/*
 * Keeps bitmaps in memory by string key and bounds them by an estimated byte total, which defaults
 * to a tenth of the maximum heap. putBitmap updates the running total and then trims. Trimming
 * removes and recycles the least recently accessed entries until the total is at most half the
 * limit. Because the map is access-ordered, each get also marks its entry as recently used.
 */
package cn.ralvitor.ecalendar.manager;

import android.graphics.Bitmap;


import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapMemoryCache {
    // access-ordered map, so iteration starts at the least recently used entry
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    /**
     * Sum of sizeOf over the stored bitmaps. putBitmap, trimToSize and clear keep it up to date.
     */
    private long currentSize = 0;
    private long maxSize = 1000000;

    public BitmapMemoryCache() {
        //use 10% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory() / 10);
    }

    private void trimToSize() throws NullPointerException {
    	CommonUtils.log("e", "MemoryCache", "cache size=" + currentSize + " length=" + cache.size());
        // Example: with a 10 MB limit, going over it evicts the oldest entries until 5 MB or less
        // remain. A bitmap returned earlier may therefore be recycled by a later put.
        if (currentSize > maxSize){
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String, Bitmap> entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                Bitmap bitmap = entry.getValue();
                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                iter.remove();
                if (currentSize <= maxSize * 1 / 2)
                    break;
            }
            CommonUtils.log("e", "MemoryCache", "Clean cache. New size " + cache.size());
        }
    }

    /**
     * Example: a 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows, which is 40000 bytes.
     */
    long sizeOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    public Bitmap getBitmap(String id) {
    	try {
    		if (!cache.containsKey(id))
                return null;
            return cache.get(id);
    	} catch(NullPointerException e) {
    		return null;
    	}
    }

    /**
     * Recycles every stored bitmap, so bitmaps handed out earlier must not be drawn after this
     * call.
     */
    public void clear() {
        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Bitmap> entry = iterator.next();
            Bitmap bitmap = entry.getValue();
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        cache.clear();
        currentSize = 0;
    }

    public void setMaxSize(long size) {
        this.maxSize = size;
    }

    public void putBitmap(String id, Bitmap bitmap) {
        try{
            // When a key is replaced, the old size is subtracted, but the old bitmap is not
            // recycled here.
            if (cache.containsKey(id)) {
                currentSize -= sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th){
            th.printStackTrace();
        }

    }
}
