// Stand-in for ML Kit's Segmentation: there is no selfie model here, so its segmenter gives a mask of the image's size that keeps every pixel (confidence 1).
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Segmentation {
  private static final Executor DEFAULT_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "segmentation");
    thread.setDaemon(true);
    return thread;
  });

  public static Segmenter getClient(SelfieSegmenterOptions options) {
    Executor executor = options.getExecutor() != null ? options.getExecutor() : DEFAULT_EXECUTOR;
    return image -> {
      TaskCompletionSource<SegmentationMask> result = new TaskCompletionSource<>();
      executor.execute(() -> {
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        while (buffer.hasRemaining()) buffer.putFloat(1f);
        buffer.rewind();
        result.setResult(new SegmentationMask(buffer, width, height));
      });
      return result.getTask();
    };
  }
}
