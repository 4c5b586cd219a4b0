// Stand-in for the RTC SDK's VideoEncoderConfiguration: size, frame rate, bitrate, orientation.
package io.agora.rtc.video;

public class VideoEncoderConfiguration {
  public static final VideoDimensions VD_840x480 = new VideoDimensions(840, 480);

  /**
   * Only FRAME_RATE_FPS_30 here; the RTC SDK's enum also has other rates, such as
   * FRAME_RATE_FPS_15 and FRAME_RATE_FPS_60.
   */
  public enum FRAME_RATE { FRAME_RATE_FPS_30 }

  public enum ORIENTATION_MODE { ORIENTATION_MODE_FIXED_PORTRAIT }

  public static class VideoDimensions {
    public int width;
    public int height;

    public VideoDimensions(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public VideoDimensions dimensions;
  public FRAME_RATE frameRate;
  public int bitrate;
  public ORIENTATION_MODE orientationMode;

  public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
      ORIENTATION_MODE orientationMode) {
    this.dimensions = dimensions;
    this.frameRate = frameRate;
    this.bitrate = bitrate;
    this.orientationMode = orientationMode;
  }

  @Override
  public String toString() {
    return dimensions.width + "x" + dimensions.height + " " + frameRate + " " + bitrate + " " + orientationMode;
  }
}
