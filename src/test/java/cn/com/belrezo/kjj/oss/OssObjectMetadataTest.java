/*
 * Checks that metadata built with ObjectMetadataHelper goes through an upload with the public
 * template and can be read back from the stored object. It also checks that the forbid-overwrite
 * flag makes a second upload to the same key throw and leaves the first content in place.
 */
package cn.com.belrezo.kjj.oss;

import cn.com.belrezo.kjj.oss.template.metadata.ObjectMetadataHelper;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.ObjectMetadata;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

class OssObjectMetadataTest extends OssStandInTestBase {

    private static ObjectMetadata meta() {
        return ObjectMetadataHelper.create().setContentType("text/csv").setAsDownloadFile("report.csv")
                .addUserDate("owner", "alice").addUserDate("x-oss-meta-team", "ops").forbidOverwrite().getInstance();
    }

    @Test
    void metadataReachesTheStoredObject() {
        assertThat(pub.uploadString("a,b", "job4/report.csv", meta())).isNotNull();

        ObjectMetadata stored = pub.downloadStream("job4/report.csv", o -> o.getObjectMetadata());
        assertThat(stored.getContentType()).isEqualTo("text/csv");
        assertThat(stored.getContentDisposition()).isEqualTo("attachment; filename=\"report.csv\"");
        // The plain key "owner" comes back with the x-oss-meta- prefix, while a key that already
        // has the prefix does not get it twice.
        assertThat(stored.getUserMetadata()).containsOnly(entry("x-oss-meta-owner", "alice"), entry("x-oss-meta-team", "ops"));
        assertThatThrownBy(() -> pub.uploadString("c,d", "job4/report.csv", meta())).isInstanceOf(OSSException.class);
        assertThat(read(pub, "job4/report.csv")).isEqualTo("a,b".getBytes());
    }
}
