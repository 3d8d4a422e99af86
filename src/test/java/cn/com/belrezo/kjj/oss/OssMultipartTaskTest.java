/*
 * Exercises the multipart task lifecycle against the local OSS server through the private
 * template. In the first case one task opens an upload, a second task resumes it by upload id,
 * sends its parts out of order and completes it. The stored object must then equal the parts
 * joined by part number. The second case checks that parts are refused before a start and after
 * cancel, and that part numbers 0 and 10001 are answered with false rather than an exception.
 */
package cn.com.belrezo.kjj.oss;

import cn.com.belrezo.kjj.oss.template.metadata.ObjectMetadataHelper;
import cn.com.belrezo.kjj.oss.template.operation.MultipartTask;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OssMultipartTaskTest extends OssStandInTestBase {

    @Test
    void secondTaskResumesTheUploadAndCompletesIt() {
        byte[] first = new byte[100 * 1024];
        Arrays.fill(first, (byte) 'a');
        byte[] second = "tail".getBytes();

        // The starter only opens the upload, and its upload id is the only thing handed to the
        // second task, so the resume path is what gets tested.
        MultipartTask starter = priv.createMultipartTask();
        assertThat(starter.startMultipartPartUpload("job3/a.bin", ObjectMetadataHelper.create().getInstance())).isTrue();
        MultipartTask task = priv.createMultipartTask();
        assertThat(task.startContinuePartUpload(starter.getUploadId(), "job3/a.bin")).isTrue();
        // Part 2 goes in before part 1, so completion must order parts by part number and not by
        // arrival.
        assertThat(task.multipartPartUpload(new ByteArrayInputStream(second), (long) second.length, 2)).isTrue();
        assertThat(task.multipartPartUpload(new ByteArrayInputStream(first), (long) first.length, 1)).isTrue();
        // Before completion the full URL is still null; after it the private template reports the
        // bare key.
        assertThat(task.getFullUrl()).isNull();
        assertThat(task.multipartUpload()).isTrue();

        assertThat(task.getFullUrl()).isEqualTo("job3/a.bin");
        // Expected is the 102400 'a' bytes followed by the 4 bytes of "tail", 102404 bytes in all.
        byte[] expected = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        assertThat(read(priv, "job3/a.bin")).isEqualTo(expected);
    }

    @Test
    void refusesPartsOutOfRangeOrOutsideTheLifecycleAndCancelAborts() {
        MultipartTask task = priv.createMultipartTask();
        // With no upload started, the task throws instead of returning false.
        assertThatThrownBy(() -> task.multipartPartUpload(new ByteArrayInputStream(new byte[1]), 1L, 1))
                .isInstanceOf(UnsupportedOperationException.class);
        assertThat(task.startMultipartPartUpload("job3/b.bin", ObjectMetadataHelper.create().getInstance())).isTrue();
        // Part numbers below 1 or above 10000 give false instead of an exception.
        assertThat(task.multipartPartUpload(new ByteArrayInputStream(new byte[1]), 1L, 0)).isFalse();
        assertThat(task.multipartPartUpload(new ByteArrayInputStream(new byte[1]), 1L, 10001)).isFalse();

        // After cancel this task refuses parts again, and a fresh task can still attach to the
        // cancelled upload id, but its part upload gives false.
        task.cancel();
        assertThatThrownBy(() -> task.multipartPartUpload(new ByteArrayInputStream(new byte[1]), 1L, 1))
                .isInstanceOf(UnsupportedOperationException.class);
        MultipartTask resumed = priv.createMultipartTask();
        assertThat(resumed.startContinuePartUpload(task.getUploadId(), "job3/b.bin")).isTrue();
        assertThat(resumed.multipartPartUpload(new ByteArrayInputStream(new byte[1]), 1L, 1)).isFalse();
    }
}
