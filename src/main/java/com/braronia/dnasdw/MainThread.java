/*
 * Runs a splash sequence on its own thread. The constructor counts the consecutive assets
 * main0.png, main1.png and so on, reads each one whole, XORs its bytes with a repeating key and
 * decodes the result to a Bitmap. run draws frames while the running flag is set; doDraw
 * letterboxes the current image, holds it for 2 seconds, fades it out over 1 second, then moves to
 * the next one. At the end the thread has Main start the next activity, or only finishes Main if
 * it was stopped early.
 */
package com.braronia.dnasdw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainThread extends Thread {
    private SurfaceHolder mSurfaceHolder = null;
    private Context mContext = null;
    private boolean mRun = false;
    private boolean mOver = false;
    private int mIndex = 0;
	private Paint mPaint = null;
	private int mAlpha = 255;
	private long mMillis = 0;
	private long mShownMillis = 0;
	private boolean mModifyAlpha = false;
    private Bitmap[] mBitmap;
    private Rect mSrcRect;
    private Rect mDstRect;
    public MainThread(SurfaceHolder surfaceHolder, Context context){
    	mSurfaceHolder = surfaceHolder;
    	mContext = context;
    	mPaint = new Paint();
    	
        int i = 0;
        boolean bContinue = true;
        // Counting stops at the first missing index, so with main0 and main2 present but no main1,
        // only main0 is shown.
        while (bContinue) {
        	 String fileName = "main" + i + ".png";
             try {
				mContext.getAssets().open(fileName).close();
				i++;
			} catch (IOException e) {
				bContinue = false;
			}
        }
        								
        try {
        	// A missing main0.png is only logged; the array is then empty, and doDraw ends the
        	// splash on its first frame.
        	if (i < 1)
        		throw new Exception("Missed File main0.png");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        mBitmap = new Bitmap[i];
        int nReadSize = 0;
        int j;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out;
        InputStream ins;
        
        for(j=0;j<i;j++){
        	String fileName = "main" + j + ".png";
			out = new ByteArrayOutputStream();
			ins = null;
			try {
				ins = mContext.getAssets().open(fileName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			nReadSize = 0;
			// Reads in 1024-byte chunks until read returns -1, holding the whole file in memory.
			do{
				try {
					nReadSize = ins.read(buf);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if(nReadSize != -1){
					out.write(buf, 0, nReadSize);
				}
			}while(nReadSize != -1);
			try {
				ins.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			/*
			 * Descrypt Data
			 */
			byte[] bytData = out.toByteArray();
			
			byte[] bytKey;
	        bytKey = (new String("KEY_PLACEHOLDER")).getBytes();
	        // Each byte is XORed with the key byte at its position modulo the key length; byte 10
	        // with a 4-byte key uses key byte 2.
	        for (int k = 0; k < bytData.length; k++)
	        {
	        	bytData[k] ^= bytKey[k % bytKey.length];
	        }
			mBitmap[j] = BitmapFactory.decodeByteArray(bytData, 0, bytData.length);
        }
    }
    
    private void doDraw(Canvas canvas) {
        if (this.mIndex < this.mBitmap.length) {
    		// mShownMillis is 0 on an image's first frame and again just after the fade begins;
    		// only then is the layout recomputed and the frame clock restarted.
    		if (mShownMillis == 0) {
        		mDstRect = canvas.getClipBounds();
        		mSrcRect = new Rect(0, 0, mBitmap[mIndex].getWidth(), mBitmap[mIndex].getHeight());
        		float fRectw = (float)mDstRect.width() / (float)mDstRect.height();
        		float fSrcw = (float)mSrcRect.width() / (float)mSrcRect.height();
        		
        		// The image keeps its aspect ratio, with equal bars top and bottom when it is
        		// wider than the surface and at left and right when it is narrower. An 800x600
        		// image on a 480x800 surface is drawn 360 high, with top 220 and bottom 580.
        		if (fSrcw > fRectw) {
        			int mw = mDstRect.height() - (mDstRect.width() * mSrcRect.height() / mSrcRect.width());
        			mw /= 2;
        			int bh = mDstRect.height() - mw;
        			mDstRect.top = mw;
        			mDstRect.bottom = bh;
        		} else if (fSrcw < fRectw) {
        			int aw = mDstRect.width() - (mDstRect.height() * mSrcRect.width() / mSrcRect.height());
        			aw /= 2;
        			int bw = mDstRect.width() - aw;
        			mDstRect.left = aw;
        			mDstRect.right = bw;
        		}
        		
    			mMillis = System.currentTimeMillis();
    			resetPaintConfig();
    		}
        	
    		mPaint.setAlpha(mAlpha);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap[mIndex], new Rect(0, 0, mBitmap[mIndex].getWidth(), mBitmap[mIndex].getHeight()), mDstRect, mPaint);
            // Each frame lasts at least 16 ms, and the time since the previous frame is added to
            // mShownMillis.
            long oldMillis = System.currentTimeMillis() - mMillis;
            if (oldMillis < 16) {
            	try {
					sleep(16 - oldMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            long millis = System.currentTimeMillis();
            mShownMillis += millis - mMillis;
            // After more than 2000 ms at full alpha, the alpha falls linearly to 0 over 1000 ms;
            // 500 ms into the fade gives 255 - 127 = 128.
            if (mModifyAlpha) {
            	if (mShownMillis > 1000) {
            		mModifyAlpha = false;
                	mIndex++;
                	if (mIndex < mBitmap.length){
                		resetPaintConfig();
                	} else {
                		// Ending this way sets mOver, which makes run start the next activity
                		// instead of only finishing.
                		mOver = true;
                        setRunning(false);
                	}
            	} else {
            		mAlpha = 255 - (int)(255 * mShownMillis / 1000.0f);
            	}
            } else {
                if (mShownMillis > 2000) {
            		mModifyAlpha = true;
            		resetPaintConfig();
            	}
            }
            mMillis = millis;
        } else { // 画像を全部描画済
            mOver = true;
            setRunning(false);
        }
    }

	public void resetPaintConfig() {
		mAlpha = 255;
		mShownMillis = 0;
	}

    @Override
    public void run() {
        while (mRun) {
            Canvas c = null;
            try {
                // The canvas is posted back in finally, and only when one was obtained.
                c = mSurfaceHolder.lockCanvas();
                synchronized (mSurfaceHolder) {
                    doDraw(c);
                }
            } finally {
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
	    // The context must be the Main activity that created the view, since the cast would fail
	    // otherwise.
	    Main mMain = (Main)mContext;
        if (mOver)
        	mMain.startActivity();
        else
        	mMain.finish();
    }

    /**
     * It is set true before the thread starts, and set false by doDraw at the end or by MainView
     * when the surface is destroyed.
     */
    public void setRunning(boolean bRun)
    {
        this.mRun = bRun;
    }
}
