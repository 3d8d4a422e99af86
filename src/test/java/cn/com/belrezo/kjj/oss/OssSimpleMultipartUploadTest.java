/*
 * Covers simpleMultipartUpload. A stream longer than one part must be stored byte for byte
 * together with its content type. A stream that fails partway must give null and leave no object
 * behind.
 */
package cn.com.belrezo.kjj.oss;

import cn.com.belrezo.kjj.oss.template.metadata.ObjectMetadataHelper;

import com.aliyun.oss.OSSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OssSimpleMultipartUploadTest extends OssStandInTestBase {

    @Test
    void streamLongerThanOnePartIsStoredWholeAndInOrder() {
        // 2 MiB plus 777 bytes, so the length is not a round size, and the fixed seed 5 makes the
        // data the same on every run.
        byte[] data = new byte[2 * 1024 * 1024 + 777];
        new Random(5).nextBytes(data);
        String url = pub.simpleMultipartUpload(new ByteArrayInputStream(data), "job2/big.bin",
                ObjectMetadataHelper.create().setContentType("video/mp4").getInstance());

        assertThat(url).isEqualTo("http://127.0.0.1:" + server.getPort() + "/public-bucket/job2/big.bin");
        assertThat(read(pub, "job2/big.bin")).isEqualTo(data);
        String contentType = pub.downloadStream("job2/big.bin", o -> o.getObjectMetadata().getContentType());
        assertThat(contentType).isEqualTo("video/mp4");
    }

    @Test
    void failingStreamGivesNullAndNoObject() {
        // The first megabyte reads normally and then the second stream throws, so the failure
        // comes after some data has already been read.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[1024 * 1024]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        });
        assertThat(priv.simpleMultipartUpload(failing, "job2/broken.bin", ObjectMetadataHelper.create().getInstance())).isNull();
        // The key was never completed, so reading it raises OSSException.
        assertThatThrownBy(() -> read(priv, "job2/broken.bin")).isInstanceOf(OSSException.class);
    }
}
