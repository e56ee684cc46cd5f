/*
 * Extracts still frames from a video as Bitmaps by running a VideoDecoder that renders into a
 * DrawingSurface owned by a helper thread. Setting a source (path or file descriptor) optionally
 * parses sync-frame times and duration with MediaAnalyzer, then builds the decoder. Size options
 * set before the video size is known are stored and replayed by applyVideoSize.
 * getThumbnailBitmapAt seeks, blocks until the decoder callback posts a new decodeState, then asks
 * the DrawWrapper thread to read back the rendered frame. lock guards decoder and drawWrapper,
 * frameLock guards decodeState, and thumbnailLock serializes thumbnail requests.
 */
package com.dorvito.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build.VERSION_CODES;
import android.view.Surface;

import com.dorvito.screen.recorder.media.decoder.engine.DecodeEngine;
import com.dorvito.screen.recorder.media.decoder.video.VideoDecoder;
import com.dorvito.screen.recorder.media.gl.DrawingSurface;
import com.dorvito.screen.recorder.media.analyzer.MediaAnalyzer;
import com.dorvito.screen.recorder.media.analyzer.MediaInfo;
import com.dorvito.screen.recorder.media.util.FrameBuffer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.ScaleUtil;
import com.dorvito.screen.recorder.media.util.Size;

import java.io.FileDescriptor;
import java.io.IOException;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class VideoFrameGrabber {
	private DrawWrapper drawWrapper;
	private Size videoSize;
	private Size grabSize = null;
	private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.UNKNOWN;

	/**
	 * -1 means unset; applyVideoSize then fills in the video's own width or height.
	 */
	private int grabWidth = -1;
	private int grabHeight = -1;
	private final Object lock = new Object();

	private VideoDecoder decoder;
	/**
	 * Read and written under frameLock, which waitForFrame waits on and setDecodeState notifies.
	 */
	private int decodeState = WAITING_FRAME;
	private static final int WAITING_FRAME = -1;
	private static final int END_OF_STREAM = 0;
	private static final int FRAME_AVAILABLE = 1;
	// once released, the state only changes when the decoder is set up again
	private static final int RELEASED = 2;
	private static final int ERROR = 3;
	private final Object frameLock = new Object();

	/**
	 * Timestamps in microseconds, preferring sync frames. findSyncFrameBefore stops at the first
	 * entry past the target, so it relies on ascending order.
	 */
	private long[] frameTimes;

	private long duration;
	private String path;
	private FileDescriptor fileDescriptor;
	private boolean skipParse = false;

	/**
	 * These three pending options, like grabSize, are -1 or null when unset. Each setter clears
	 * the others, so only the latest option is replayed in applyVideoSize.
	 */
	private float grabScale = -1.0F;
	private int maxSmallWidth = -1;
	private int maxSize = -1;

	private final Object thumbnailLock = new Object();
	/**
	 * Timestamp of the last decoded frame, written by onFrameDecoded and compared in seekDecoder.
	 */
	private long lastFrameTime =-1;

	public void setSkipParse(boolean skipParse) {
		this.skipParse = skipParse;
	}

	/**
	 * ensureParsable raises an undeclared IOException through sneakyThrow if parsing or decoder
	 * setup fails.
	 */
	public void setPath(String path) throws IOException {
		synchronized (lock) {
			this.path = path;
			this.fileDescriptor=null;
			ensureParsable();
		}
	}

	public void setFileDescriptor(FileDescriptor fileDescriptor){
		synchronized (lock) {
			this.fileDescriptor=fileDescriptor;
			this.path=null;
			ensureParsable();
		}
	}

	private void ensureParsable(){
		// With skipParse, MediaAnalyzer is not run, so frameTimes stays null and duration stays 0,
		// and relaxed seeks always flush.
		if (skipParse || parseVideo()) {
			if (setupDecoder()) 
				return;
		}
		throw sneakyThrow(
				new IOException("Video " 
						+ (path!=null?path:fileDescriptor) + " cannot be parsed."));
	}
	
	/**
	 * return true if the the video can grab. 
	 * return false if the video cannot grab. 
	 */
	public boolean canGrab(String path){
		synchronized (lock) {
			this.path = path;
			// The decoder is released right after the check, so a later grab needs setPath or
			// setupDecoder first.
			boolean canGrabbed = parseVideo()&&setupDecoder()&&duration>0;
			Logger.log("dtgr", "file:"+this.path+", canGrabbed = "+canGrabbed);
			releaseThumbGrabber();
			return canGrabbed;
		}
	}

	/**
	 * A width or height of 0 or less keeps the previous value for that axis. The decoder is
	 * reconfigured only when a value changed and a decoder exists; otherwise the size takes effect
	 * at the next setupDecoder.
	 */
	public void setGrabSize(int width, int height) {
		synchronized (lock) {
			grabScale = -1;
			maxSmallWidth = -1;
			maxSize = -1;
			grabSize = null;
			boolean widthChanged = false;
			boolean heightChanged = false;
			if(width>0 
					&& width != (grabWidth)){
				grabWidth = width;
				widthChanged = true;
			}
			
			if (height>0 
					&& height != (grabHeight)) {
				grabHeight = height;
				heightChanged = true;
			}
			
			if (widthChanged 
					|| heightChanged){
				if(decoder!=null 
						&& !reconfigureDecoder()){
					throw sneakyThrow(
							new IOException("Size " 
									+ width 
									+ "x" 
									+ height 
									+ " cannot be set"));
				}
			}
		}
	}
	
	public void setGrabScale(float grabScale){
		if(grabScale <= 0){
			return;
		}
		synchronized (lock) {
			// Without a video size the scale is only stored, and the other options are cleared so
			// applyVideoSize replays just this one.
			if(videoSize==null){
				this.grabScale = grabScale;
				grabWidth = -1;
				grabHeight = -1;
				maxSmallWidth = -1;
				maxSize = -1;
				grabSize = null;
				return;
			}
			int width = (int)(videoSize.getWidth()*grabScale);
			int height = (int)(videoSize.getHeight()*grabScale);
			// Rounds up to a multiple of 16; for example, 720 × 0.3 = 216 becomes 224, while 1280
			// × 0.3 = 384 stays 384.
			grabWidth = (width+0x0000000F)&0xFFFFFFF0;
			grabHeight = (height+0x0000000F)&0xFFFFFFF0;
			if(decoder!=null 
					&& !reconfigureDecoder()){
				throw sneakyThrow(new IOException("Scale " + grabScale + " cannot be set"));
			}
			Logger.log("dtgr","[setGrabScale]: "+grabWidth+"x"+grabHeight);
		}
	}
	
	/**
	 * Caps the shorter side of the video. For 1920x1080 with limit 720, the short side 1080
	 * exceeds 720, so computeGrabSize gives height 720 and width 1280. A video whose short side
	 * already fits keeps its grab size.
	 */
	public void setGrabMaxSmallWidth(int maxSmallWidth){
		if(maxSmallWidth < 0){
			return;
		}
		synchronized (lock) {
			if(videoSize==null){
				this.maxSmallWidth = maxSmallWidth;
				maxSize = -1;
				grabScale = -1;
				grabWidth = -1;
				grabHeight = -1;
				grabSize = null;
				return;
			}
			int videoWidth = videoSize.getWidth();
			int videoHeight = videoSize.getHeight();
			int minSize = Math.min(videoWidth, videoHeight);
			if(minSize > maxSmallWidth){
				computeGrabSize(videoWidth, videoHeight, maxSmallWidth, videoWidth>videoHeight);
				if(decoder!=null 
						&& !reconfigureDecoder()){
					throw sneakyThrow(new IOException("Max small width " + maxSmallWidth + " cannot be set"));
				}
			}
			Logger.log("dtgr","[setGrabMaxSmallWidth]: "+grabWidth+"x"+grabHeight);
		}
	}

	/**
	 * 
	 * @param maxSize unit: pixel.
	 */
	public void setGrabMaxSize(int maxSize){
		// Caps the longer side. For a portrait 1080x1920 with limit 1280, computeGrabSize caps the
		// height at 1280 and derives width 720.
		if(maxSize <0){
			return;
		}
		synchronized (lock) {
			if(videoSize==null){
				this.maxSize = maxSize;
				maxSmallWidth = -1;
				grabScale = -1;
				grabWidth = -1;
				grabHeight = -1;
				grabSize = null;
				return;
			}
			int videoWidth = videoSize.getWidth();
			int videoHeight = videoSize.getHeight();
			int size = Math.max(videoWidth, videoHeight);
			if(size > maxSize){
				computeGrabSize(videoWidth, videoHeight, maxSize, videoWidth < videoHeight);
				if(decoder!=null 
						&& !reconfigureDecoder()){
					throw sneakyThrow(new IOException("Max size " + maxSize + " cannot be set"));
				}
			}
			Logger.log("dtgr","[setGrabMaxSize]: "+grabWidth+"x"+grabHeight);
		}
	}
	
	/**
	 * Only shrinks: when the video exceeds the box, the grab size becomes the box rounded up to
	 * 16, for example 100x100 to 112x112, and the scale type tells DrawingSurface how to fit the
	 * video. A video that already fits keeps its grab size, with scale type UNKNOWN.
	 */
	public void setGrabInto(int width, int height, ScaleUtil.ScaleType type){
		if(width<=0 || height<=0){
			return;
		}
		synchronized (lock) {
			if(videoSize==null){
				grabSize = new Size(width, height);
				scaleType = type;
				maxSize = -1;
				maxSmallWidth = -1;
				grabScale = -1;
				grabWidth = -1;
				grabHeight = -1;
				return;
			}
			int videoWidth = videoSize.getWidth();
			int videoHeight = videoSize.getHeight();
			if(videoWidth > width 
					|| videoHeight > height){
				grabWidth = (width+0x0000000F)&0xFFFFFFF0;
				grabHeight = (height+0x0000000F)&0xFFFFFFF0;
				scaleType = type;
				if(decoder!=null 
						&& !reconfigureDecoder()){
					throw sneakyThrow(
							new IOException("Grab into " 
									+ width 
									+ "x" 
									+ height 
									+ " cannot be set"));
				}
			}else{
				scaleType = ScaleUtil.ScaleType.UNKNOWN;
			}
			Logger.log("dtgr","[grabInto]: "+grabWidth+"x"+grabHeight+" " + width + "x" + height);
		}
	}
	
	/**
	 * pos is in microseconds. Returns null when no frame arrives, which happens at end of stream,
	 * on a decoder error, after release, or when readback fails.
	 */
	public Bitmap getThumbnailBitmapAt(long pos, boolean relaxSync) {
		long start = System.currentTimeMillis();
		synchronized (thumbnailLock) {
			if (waitForFrame(pos,relaxSync)) {
				Bitmap b = grabBitmap();
				Logger.log("dtgr", "getThumbnailBitmapAt cost " + (System.currentTimeMillis() - start) + "ms");
				return b;
			}
		}

		return null;
	}

	public void release() {
		// Setting RELEASED before taking lock wakes a thread blocked in waitForFrame. From then on
		// setDecodeState ignores new states until setupDecoder assigns WAITING_FRAME directly.
		setDecodeState(RELEASED);
		synchronized (lock) {
			Logger.log("dtgr", "release video decoder and draw wrapper");
			if (decoder != null){
				decoder.release();
				decoder = null;
			}
			if (drawWrapper != null){
				drawWrapper.stop();
				drawWrapper =null;
			}
		}
	}

	public void releaseThumbGrabber() {
		Logger.log("dtgr", "release thumb grabber");
		release();
	}
	
	/**
	 * When widthPossible is true the height is capped and the width is derived from the aspect
	 * ratio; otherwise the width is capped and the height derived. Both results are rounded up to
	 * 16. Landscape 1920x1080 with max size 1280 takes the else branch: w = 1280, h = 0.5625 ×
	 * 1280 = 720.
	 */
	private void computeGrabSize(int videoWidth, 
			int videoHeight, 
			int maxSize, 
			boolean widthPossible) {
		if(widthPossible){
			int h = videoHeight > maxSize
					? maxSize 
							: videoHeight;
				int w = (int)(((float)videoWidth/videoHeight)*h);
				grabWidth = (w+0x0000000F)&0xFFFFFFF0;
				grabHeight = (h+0x0000000F)&0xFFFFFFF0;
		}else{
			int w = videoWidth > maxSize 
					? maxSize 
							: videoWidth;
				int h = (int)(((float)videoHeight/videoWidth)*w);
				grabWidth = (w+0x0000000F)&0xFFFFFFF0;
				grabHeight = (h+0x0000000F)&0xFFFFFFF0;
		}
	}

	/**
	 * Returns true whenever MediaInfo is present, even without frame tables, in which case
	 * frameTimes keeps its previous value.
	 */
	private boolean parseVideo() {
		try {
			MediaAnalyzer sniffer = new MediaAnalyzer();
			if(path!=null){
				sniffer.start(path);
			}else{
				sniffer.start(fileDescriptor);
			}
			MediaInfo si = sniffer.getMediaInfo();
			if(si!=null){
				long[] syncs = si.samples.syncFrames;
				long[] frames = si.samples.frameSamples;
				duration = si.duration;
				if (syncs != null && syncs.length >0){
					frameTimes = syncs;
					Logger.log("dtgr","syncs.length:"
							+syncs.length
							+" frames.length:"
							+(frames!=null?frames.length:0));
				}
				else if (frames != null && frames.length > 0){
					frameTimes = frames;
					Logger.log("dtgr","frames.length:" + frames.length);
				}
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public long getDuration(){
		return duration;
	}

	private void applyVideoSize(int width, int height, int rotationDegree){
		// A rotation of 90 or 270 swaps the dimensions so videoSize is in display orientation; for
		// example, 1920x1080 rotated 90 becomes 1080x1920. -1 means the format carries no rotation
		// key.
		if(rotationDegree==0 
				|| rotationDegree==180
				|| rotationDegree==-1){
			videoSize = new Size(width, height);
		}else{
			videoSize = new Size(height, width);
		}
		Logger.log("dtgr", "video size:"+videoSize+" rotationDegree:"+rotationDegree);
		if(grabWidth == -1){
			grabWidth = videoSize.getWidth();
		}
		if(grabHeight == -1){
			grabHeight = videoSize.getHeight();
		}
		// The setters are replayed now that videoSize is set. this.decoder is still null during
		// setupDecoder, so they only compute sizes and do not reconfigure.
		if(grabScale>0){
			setGrabScale(grabScale);
		}
		if(maxSmallWidth>0){
			setGrabMaxSmallWidth(maxSmallWidth);
		}
		if(maxSize>0){
			setGrabMaxSize(maxSize);
		}
		if(grabSize!=null){
			setGrabInto(grabSize.getWidth(), 
					grabSize.getHeight(), 
					scaleType);
		}
		Logger.log("dtgr", "grab size:"+grabWidth+"x"+grabHeight);
	}
	
	public boolean setupDecoder() {
		// Wakes any waiter before the old decoder and surface are torn down.
		setDecodeState(RELEASED);
		synchronized (lock) {
			if(drawWrapper!=null){
				drawWrapper.stop();
			}
			Logger.log("dtgr", "setupDecoder videoSize:" + videoSize + 
					" grabSize:" + grabWidth + "x" + grabHeight);
			if(decoder!=null){
				decoder.setCallback(null);
				decoder.release();
				decoder = null;
			}
			// Kept local and stored in the field only after prepare succeeds, so a failed setup
			// leaves the field null.
			VideoDecoder decoder = new VideoDecoder();
			if(path!=null){
				if(!decoder.setDataSource(path)){
					decoder.release();
					return false;
				}
			}else{
				if(!decoder.setDataSource(fileDescriptor)){
					decoder.release();
					return false;
				}
			}
			MediaFormat format = decoder.getFormat();
			try{
				applyVideoSize(format.getInteger(MediaFormat.KEY_WIDTH), 
						format.getInteger(MediaFormat.KEY_HEIGHT),
						MediaFormatUtils.getInteger(
								format, 
								"rotation-degrees", 
								-1));
			}catch(Exception e){
				decoder.release();
				return false;
			}
			decoder.setCallback(decoderCallback);
			// DrawWrapper.create starts its thread, and getSurface blocks until that thread has
			// built the surface. It yields null if DrawingSurface initialisation failed.
			drawWrapper = DrawWrapper.create(grabWidth, grabHeight, videoSize.getWidth(), videoSize.getHeight(), scaleType);
			decoder.setSurface(drawWrapper.getSurface());
			decoder.setFrameRendering(false);
			if (!decoder.prepare()) {
				decoder.release();
				// Also stops the DrawWrapper just created.
				releaseThumbGrabber();
				return false;
			}
			// Assigned directly because setDecodeState ignores changes while the state is
			// RELEASED.
			decodeState = WAITING_FRAME;
			this.decoder = decoder;
		}
		return true;
	}
	
	/**
	 * Swaps in a new DrawWrapper at the current grab size on the existing decoder. A non-null
	 * decoder implies setupDecoder succeeded, so videoSize is set.
	 */
	private boolean reconfigureDecoder(){
		synchronized (lock) {
			if (decoder == null) {
				return false;
			}
			if(drawWrapper!=null){
				drawWrapper.stop();
			}
			drawWrapper = DrawWrapper.create(grabWidth,
						grabHeight,
						videoSize.getWidth(), 
						videoSize.getHeight(), 
						scaleType);
			decoder.setSurface(drawWrapper
					.getSurface());
			if(decoder.reconfigure()){
				return true;
			}else{
				return false;
			}
		}
	}

	private boolean seekDecoder(long posUS, boolean relaxSync){
		synchronized (lock) {
			if (decoder == null) {
				return false;
			}
			boolean flush = false;
			// With sync frames at 0 and 2,000,000 µs and a last frame at 2,500,000, a target of
			// 3,000,000 keeps decoding forward without a flush. A target of 1,000,000 lies behind
			// the last frame, so the decoder flushes.
			if(relaxSync){
				long syncBefore = findSyncFrameBefore(posUS);
				// the last decoded frame lies between the preceding sync frame and the target: keep decoding without flushing
				if(syncBefore >= 0 
						&& lastFrameTime >= syncBefore 
							&& lastFrameTime < posUS){
					decoder.seek(posUS, -1, true, false);
				}else{
					decoder.seek(posUS, -1, true);
					flush = true;
				}
			}else{
				decoder.seek(posUS, -1, false);
				flush = true;
			}

			// A decoder that has not started yet is started instead of flushed.
			if (decoder.isDecoding()) {
				if(flush){
					decoder.flush();
				}
				decoder.renderFrame();
			} else {
				decoder.start();
			}
		}
		return true;
	}
	
	/**
	 * Returns the last entry not after posUS, or -1 if there is none. With entries {0, 2000000,
	 * 4000000} and posUS 3000000 it returns 2000000.
	 */
	private long findSyncFrameBefore(long posUS) {
		if(frameTimes!=null && frameTimes.length >0){
			long before = -1;
			for(long time : frameTimes){
				if(time > posUS){
					break;
				}
				before = time;
			}
			return before;
		}else{
			return -1;
		}
	}

	private boolean waitForFrame(long posUS, boolean relaxSync) {
		synchronized (frameLock) {
			// setDecodeState also needs frameLock, so a state posted from another thread during
			// the seek waits until wait() releases the lock and lands after the reset to
			// WAITING_FRAME.
			if (!seekDecoder(posUS, relaxSync)) {
				return false;
			}
			if (decodeState == RELEASED) {
				return false;
			}
			decodeState = WAITING_FRAME;
			try {
				// The loop absorbs spurious wakeups. An interrupt ends the wait and the current
				// state decides the result.
				while (decodeState == WAITING_FRAME) {
					frameLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// After an error the decoder is rebuilt so later calls can succeed. This call still
			// returns false, since setupDecoder leaves the state at WAITING_FRAME.
			if(decodeState == ERROR){
				release();
				setupDecoder();
			}
			return decodeState == FRAME_AVAILABLE;
		}
	}

	private void setDecodeState(int state) {
		synchronized (frameLock) {
			if (decodeState != RELEASED) {
				decodeState = state;
				// notify suffices because waitForFrame runs only under thumbnailLock, so at most
				// one thread waits here.
				frameLock.notify();
			}
		}
	}

	private Bitmap grabBitmap() {
		DrawWrapper drawWrapper;
		// The reference is copied under lock, and getFrame blocks outside it, so release can still
		// take lock and stop the wrapper, which makes getFrame return null.
		synchronized (lock) {
			drawWrapper = this.drawWrapper;
			if (drawWrapper == null) {
				return null;
			}
		}
		return drawWrapper.getFrame();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, and at call sites T is inferred as RuntimeException, so the
		// compiler demands no throws clause. The return type lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}

	private DecodeEngine.Callback decoderCallback = new DecodeEngine.Callback() {

		@Override
		public void onError(DecodeEngine decoder, boolean isVideo,
				Exception e) {
			decoder.releaseOutputBuffer();
			setDecodeState(ERROR);
		}

		@Override
		public void onFormatChanged(DecodeEngine decoder, boolean isVideo,
				MediaFormat format) {
		}

		@Override
		public void onEndOfStream(DecodeEngine decoder, boolean isVideo) {
			// END_OF_STREAM is posted only if no frame has been signalled, so a frame that already
			// arrived still counts as a hit.
			decoder.flush();
			if(decodeState != FRAME_AVAILABLE){
				setDecodeState(END_OF_STREAM);
			}
		}

		@Override
		public void onStarted(DecodeEngine decoder, boolean isVideo) {
		}

		@Override
		public void onStopped(DecodeEngine decoder, boolean isVideo) {
		}

		@Override
		public void onOutputFormatChanged(DecodeEngine decoder,
				boolean isVideo, MediaFormat format) {
		}

		@Override
		public void onFrameDecoded(DecodeEngine decoder, boolean isVideo,
				FrameBuffer buffer) {
			// The timestamp feeds the relaxed-seek check. The frame is rendered into the surface
			// before its buffer is released, and only then is the waiter woken.
			lastFrameTime = buffer.timeUs;
			buffer.render(true);
			decoder.releaseOutputBuffer();
			if(!isLastFrame(buffer)){
				setDecodeState(FRAME_AVAILABLE);
			}
		}
		
		// an empty end-of-stream buffer carries no frame
		private boolean isLastFrame(FrameBuffer fb){
			return (fb.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0
				&& fb.info.size <=0;
		}
	};

	/**
	 * Owns a DrawingSurface that is created, read and released on its own thread. Callers talk to
	 * that thread through surfaceReady, drawRequested and frameReady, all guarded by lock.
	 */
	private static class DrawWrapper implements Runnable {
		private DrawingSurface renderer;
		private final Object lock = new Object();
		boolean running = true;
		private boolean surfaceReady = false;
		private boolean drawRequested = false;
		private Bitmap frame = null;
		private boolean frameReady = false;
		private int grabWidth;
		private int grabHeight;
		private int videoWidth;
		private int videoHeight;
		private ScaleUtil.ScaleType scaleType;

		private DrawWrapper(int grabW, int grabH, int videoW, int videoH, ScaleUtil.ScaleType type){
			grabWidth = grabW;
			grabHeight = grabH;
			videoWidth = videoW;
			videoHeight = videoH;
			scaleType = type;
		}
		
		public static DrawWrapper create(int grabW, int grabH, int videoW, int videoH, ScaleUtil.ScaleType type) {
			DrawWrapper wrapper = new DrawWrapper(grabW, grabH, videoW ,videoH ,type);
			new Thread(wrapper, "draw wrapper")
					.start();
			return wrapper;
		}
		
		/**
		 * Waits for the surface, raises drawRequested, then waits for frameReady. It returns null
		 * once stopped or if initialisation failed; the frame itself is null if grabFrame threw.
		 */
		public Bitmap getFrame() {
			try {
				synchronized (lock) {
					while (running && !surfaceReady){
						lock.wait();
					}
					if (!running || !surfaceReady 
							|| renderer == null){
						return null;
					}
					frame = null;
					frameReady = false;
					drawRequested = true;
					// 通知绘制线程开始取帧 drawRequested == true
					lock.notifyAll();
					while (running && !frameReady){
						lock.wait();
					}
					drawRequested = false;
					if (!running || !frameReady) {
						return null;
					}
					return frame;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Clearing running wakes every waiter, which then returns null. The run loop exits and
		 * releases the surface.
		 */
		public void stop() {
			synchronized (lock) {
				if(renderer!=null){
					renderer.release();
				}
				running = false;
				lock.notifyAll();
			}
		}
		
		public Surface getSurface(){
			synchronized (lock) {
				while (running && !surfaceReady) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!running || !surfaceReady 
						|| renderer==null){
					return null;
				}
				return renderer.getSurface();
			}
		}

		@Override
		public void run() {
			// On an initialisation failure renderer becomes null, but surfaceReady is still set
			// below, so waiters wake, receive null, and the thread ends.
			try{
				renderer = new DrawingSurface(grabWidth, grabHeight);
				renderer.init(videoWidth,
						videoHeight,
						scaleType);
			}catch (Exception e) {
				if(renderer != null){
					renderer.releaseSurface();
					renderer = null;
				}
			}
			synchronized (lock) {
				surfaceReady = true;
				lock.notify();
			}
			
			if (renderer == null){
				return;
			}

			// The grab runs outside lock, which is taken only to wait for a request and to publish
			// the result.
			while (running) {
				try {
					synchronized (lock) {
						while (running && !drawRequested){
							lock.wait();
						}
						if(!running){
							break;
						}
					}

					if (running && drawRequested) {
						frame = renderer.grabFrame();
					}
				} catch (Exception e) {
					// frameReady is still set after a failure, so getFrame returns null instead of
					// hanging.
					frame = null;
				}
				synchronized (lock) {
					drawRequested = false;
					frameReady = true;
					lock.notifyAll();
				}
			}
			Logger.log("dtgr", "DrawWrapper break while");
			renderer.releaseSurface();
		}
	}
	
	/**
	 * One-shot helper. Parsing is skipped, and the box is set before the source so applyVideoSize
	 * replays it with CENTER_CROP. Any failure, including the undeclared IOException from
	 * setFileDescriptor, yields null, and the grabber is always released.
	 */
	public static Bitmap getThumbnail(FileDescriptor fd, long posUS, int maxWidth, int maxHeight){
		VideoFrameGrabber grabber = new VideoFrameGrabber();
		try{
			grabber.setSkipParse(true);
			grabber.setGrabInto(maxWidth, maxHeight, ScaleUtil.ScaleType.CENTER_CROP);
			grabber.setFileDescriptor(fd);
			return grabber.getThumbnailBitmapAt(posUS, false);
		}catch(Exception e){
			return null;
		}finally{
			grabber.releaseThumbGrabber();
		}
	}

}
