/*
 * Checks the URL each template returns for an upload: endpoint and bucket for the public one, the
 * bare key for the private one, and the CDN domain for cdn. It also checks that blank content is
 * skipped and that object names which are blank or begin with a slash are refused.
 */
package cn.com.belrezo.kjj.oss;

import com.aliyun.oss.OSSException;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OssUploadTest extends OssStandInTestBase {

    @Test
    void uploadsReturnTheUrlOfEachBucketKindAndReadBack() {
        assertThat(pub.uploadString("hello oss", "job1/a.txt", null))
                .isEqualTo("http://127.0.0.1:" + server.getPort() + "/public-bucket/job1/a.txt");
        assertThat(read(pub, "job1/a.txt")).isEqualTo("hello oss".getBytes());

        // Bytes 0 and 255 show that binary content round-trips unchanged.
        byte[] bytes = {0, 1, 2, (byte) 255};
        assertThat(priv.uploadStream(new ByteArrayInputStream(bytes), "job1/b.bin", null)).isEqualTo("job1/b.bin");
        assertThat(read(priv, "job1/b.bin")).isEqualTo(bytes);

        assertThat(cdn.uploadString("via cdn", "job1/c.txt", null)).isEqualTo("https://cdn.example.com/job1/c.txt");
    }

    @Test
    void blankContentStoresNothing() {
        // Whitespace-only content returns null and writes nothing, so the read below fails.
        assertThat(pub.uploadString("  ", "job1/blank.txt", null)).isNull();
        assertThatThrownBy(() -> read(pub, "job1/blank.txt")).isInstanceOf(OSSException.class);
    }

    @Test
    void invalidObjectNamesAreRefused() {
        assertThatThrownBy(() -> pub.uploadString("x", " ", null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> pub.uploadString("x", "/lead", null)).isInstanceOf(IllegalArgumentException.class);
    }
}
