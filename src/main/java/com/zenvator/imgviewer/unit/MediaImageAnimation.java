package com.zenvator.imgviewer.unit;

/**
 * How an "animation" rich media plays: its frames (frame rate, loop) and optional alpha,
 * transition and scale parts. Times are in seconds. MediaContentParser fills it from the media
 * attributes; ScrollViewer plays it.
 */
public class MediaImageAnimation {
	// Frames per second when the media gives no framerate.
	private int framerate = 12;
	private boolean loop = false;
	private boolean reverse = false;
	private float delay = 0;
	private AlphaAnimation alphaAnimation;
	private TransitionAnimation transitionAnimation;
	private ScaleAnimation scaleAnimation;

	public int getFramerate() { return framerate; }
	public void setFramerate(int framerate) { this.framerate = framerate; }
	public boolean isLoop() { return loop; }
	public void setLoop(boolean loop) { this.loop = loop; }
	public void setReverse(boolean reverse) { this.reverse = reverse; }
	public void setDelay(float delay) { this.delay = delay; }

	public AlphaAnimation getAlphaAnimation() { return alphaAnimation; }
	public void setAlphaAnimation(AlphaAnimation alphaAnimation) { this.alphaAnimation = alphaAnimation; }
	public TransitionAnimation getTransitionAnimation() { return transitionAnimation; }
	public void setTransitionAnimation(TransitionAnimation transitionAnimation) { this.transitionAnimation = transitionAnimation; }
	public ScaleAnimation getScaleAnimation() { return scaleAnimation; }
	public void setScaleAnimation(ScaleAnimation scaleAnimation) { this.scaleAnimation = scaleAnimation; }

	/**
	 * Timing shared by the three parts: start delay, duration, whether it repeats and whether it
	 * plays back and forth.
	 */
	public class Part {
		private float delay, duration;
		private boolean loop, reverse;

		public float getDelay() { return delay; }
		public void setDelay(float delay) { this.delay = delay; }
		public float getDuration() { return duration; }
		public void setDuration(float duration) { this.duration = duration; }
		public boolean isLoop() { return loop; }
		public void setLoop(boolean loop) { this.loop = loop; }
		public boolean isReverse() { return reverse; }
		public void setReverse(boolean reverse) { this.reverse = reverse; }
	}

	public class AlphaAnimation extends Part {
		private float startAlpha, endAlpha;

		public float getStartAlpha() { return startAlpha; }
		public void setStartAlpha(float startAlpha) { this.startAlpha = startAlpha; }
		public float getEndAlpha() { return endAlpha; }
		public void setEndAlpha(float endAlpha) { this.endAlpha = endAlpha; }
	}

	/**
	 * A move from the start point to the end point.
	 */
	public class TransitionAnimation extends Part {
		private float startX, startY, endX, endY;

		public float getStartX() { return startX; }
		public void setStartX(float startX) { this.startX = startX; }
		public float getStartY() { return startY; }
		public void setStartY(float startY) { this.startY = startY; }
		public float getEndX() { return endX; }
		public void setEndX(float endX) { this.endX = endX; }
		public float getEndY() { return endY; }
		public void setEndY(float endY) { this.endY = endY; }
	}

	/**
	 * A resize from the start size to the end size.
	 */
	public class ScaleAnimation extends Part {
		private float startWidth, startHeight, endWidth, endHeight;

		public float getStartWidth() { return startWidth; }
		public void setStartWidth(float startWidth) { this.startWidth = startWidth; }
		public float getStartHeight() { return startHeight; }
		public void setStartHeight(float startHeight) { this.startHeight = startHeight; }
		public float getEndWidth() { return endWidth; }
		public void setEndWidth(float endWidth) { this.endWidth = endWidth; }
		public float getEndHeight() { return endHeight; }
		public void setEndHeight(float endHeight) { this.endHeight = endHeight; }
	}
}
