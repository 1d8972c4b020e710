// Stand-in for ML Kit's SelfieSegmenterOptions: the executor segmentation runs on (the detector mode makes no difference to the stand-in).
package com.google.mlkit.vision.segmentation.selfie;

import java.util.concurrent.Executor;

public class SelfieSegmenterOptions {
  public static final int STREAM_MODE = 1;

  public static class Builder {
    private Executor executor;

    public Builder setDetectorMode(int detectorMode) {
      return this;
    }

    public Builder setExecutor(Executor executor) {
      this.executor = executor;
      return this;
    }

    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions(executor);
    }
  }

  private final Executor executor;

  private SelfieSegmenterOptions(Executor executor) {
    this.executor = executor;
  }

  public Executor getExecutor() {
    return executor;
  }
}
