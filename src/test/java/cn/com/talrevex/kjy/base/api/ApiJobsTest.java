/*
 * Unit tests for the shared API helpers, run without a Spring context. They cover ES page, query
 * and sort criteria, code lookups on enums, JSONPath extraction, the red-packet splitter and the
 * batching queues. The queue test feeds items to two services, marks one item as a perf-test call,
 * destroys both services and then checks the result. Every item must be consumed exactly once, in
 * batches no larger than the expected size, on threads other than the test thread, and the scene
 * id must reach only the batch holding that item.
 */
package cn.com.talrevex.kjy.base.api;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.kjy.base.api.bean.es.EsMatchMode;
import cn.com.talrevex.kjy.base.api.bean.es.EsQueryMode;
import cn.com.talrevex.kjy.base.api.bean.es.PageCriteria;
import cn.com.talrevex.kjy.base.api.bean.es.QueryCriteria;
import cn.com.talrevex.kjy.base.api.bean.es.SortCriteria;
import cn.com.talrevex.kjy.base.api.enums.AgentQuitCompanyReasonEnums;
import cn.com.talrevex.kjy.base.api.enums.IndexEnum;
import cn.com.talrevex.kjy.base.api.enums.lottery.LiveRewardLotteryCollectEnum;
import cn.com.talrevex.kjy.base.api.queue.AbstractQueueConsumeService;
import cn.com.talrevex.kjy.base.api.queue.AbstractQueueService;
import cn.com.talrevex.kjy.base.api.queue.BatchConsumeBlockingQueue;
import cn.com.talrevex.kjy.base.api.utils.JSONPath;
import cn.com.talrevex.kjy.base.api.utils.RedPacketRandomUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ApiJobsTest {

    @Test
    void esCriteria() {
        // Page 3 with size 20 starts at (3 - 1) * 20 = 40.
        PageCriteria page = new PageCriteria(3, 20);
        assertThat(page.getFrom()).isEqualTo(40);
        // An index of 0 is raised to 1 and a null size falls back to 50, so from becomes (1 - 1) *
        // 50 = 0.
        page.setPageIndex(0);
        page.setPageSize(null);
        assertThat(page.getPageIndex()).isEqualTo(1);
        assertThat(page.getPageSize()).isEqualTo(50);
        assertThat(page.getFrom()).isZero();

        // The two-argument constructor defaults to MUST and MATCH_QUERY.
        QueryCriteria<Long> single = new QueryCriteria<>("uid", 7L);
        assertThat(single.getMatchMode()).isEqualTo(EsMatchMode.MUST);
        assertThat(single.getQueryMode()).isEqualTo(EsQueryMode.MATCH_QUERY);
        // A list value is held apart from the single value, so fieldValue stays null.
        QueryCriteria<String> ids = new QueryCriteria<>("_id", Arrays.asList("a", "b"), EsMatchMode.MUST, EsQueryMode.TERMS_QUERY);
        assertThat(ids.getFieldName()).isEqualTo("_id");
        assertThat(ids.getListValue()).containsExactly("a", "b");
        assertThat(ids.getFieldValue()).isNull();
        assertThat(ids.getQueryMode()).isEqualTo(EsQueryMode.TERMS_QUERY);

        SortCriteria first = new SortCriteria("a");
        // setNext returns its argument, so the chain builds a, b, c and third is c; passing true
        // gives DESC, and leaving it out gives ASC.
        SortCriteria third = first.setNext(new SortCriteria("b", true)).setNext(new SortCriteria("c"));
        assertThat(first.getSort()).isEqualTo(SortOrder.ASC);
        assertThat(first.getNext().getSort()).isEqualTo(SortOrder.DESC);
        assertThat(first.getNext().getNext()).isSameAs(third);
    }

    @Test
    void enumLookups() {
        // Lookups return null for a null code and for an unknown code instead of throwing.
        assertThat(LiveRewardLotteryCollectEnum.getByCode(2)).isEqualTo(LiveRewardLotteryCollectEnum.WIN_A_PRIZE);
        assertThat(LiveRewardLotteryCollectEnum.getByCode(null)).isNull();
        assertThat(LiveRewardLotteryCollectEnum.getByCode(99)).isNull();
        assertThat(LiveRewardLotteryCollectEnum.importEvent(1)).isTrue();
        assertThat(LiveRewardLotteryCollectEnum.importEvent(3)).isFalse();
        assertThat(LiveRewardLotteryCollectEnum.importEvent(null)).isFalse();
        assertThat(AgentQuitCompanyReasonEnums.getByType(3)).isEqualTo(AgentQuitCompanyReasonEnums.QUIT_COMPANY);
        assertThat(AgentQuitCompanyReasonEnums.getByType(null)).isNull();
        assertThat(AgentQuitCompanyReasonEnums.getByType(0)).isNull();
        IndexEnum index = IndexEnum.LIVE_REWARD_LOTTERY_COLLECT_INDEX;
        assertThat(index.getIndex()).isEqualTo("kjy_live_reward_lottery_collect_v2");
        assertThat(index.getTypeEnum().getType()).isNotBlank();
    }

    @Test
    void jsonPath() {
        // The JSON holds an object a, a list l of objects and a number list n.
        JSONPath path = new JSONPath("{\"a\":{\"b\":\"x\",\"c\":2},\"l\":[{\"b\":1},{\"b\":2}],\"n\":[5,6]}");
        // getString returns JSON text, so the string x keeps its quotes.
        assertThat(path.getString("a.b", null)).isEqualTo("\"x\"");
        assertThat(path.getString("n[1]", null)).isEqualTo("6");
        // l[].b collects b from every element of l, which gives the array [1,2].
        assertThat(path.getString("l[].b", null)).isEqualTo("[1,2]");
        // Braces gather several paths into one map keyed by the last name segment: a.c lands under
        // c, and l[1].b lands under b.
        assertThat(path.getObject("{n,a.c}", null)).containsEntry("c", 2).containsKey("n").hasSize(2);
        assertThat(path.getObject("{l[1].b,a.c}", null)).containsEntry("b", 2).containsEntry("c", 2).hasSize(2);
        // A blank path, a missing field and an index past the end all fall back to the supplier's
        // value.
        assertThat(path.getString(" ", () -> "fallback")).isEqualTo("fallback");
        assertThat(path.getString("a.missing", () -> "fallback")).isEqualTo("fallback");
        assertThat(path.getString("n[9]", () -> "fallback")).isEqualTo("fallback");
        assertThat(path.getObject("a.b", () -> null)).isNull();
    }

    @Test
    void redPacketSplit() {
        // The split is random, so the size, sum and bounds are checked over 200 runs.
        for (int i = 0; i < 200; i++) {
            List<Integer> amounts = RedPacketRandomUtils.randomAlgorithm1(3, 160, 30);
            assertThat(amounts).hasSize(3);
            assertThat(amounts.stream().mapToInt(Integer::intValue).sum()).isEqualTo(160);
            assertThat(amounts).allSatisfy(a -> assertThat(a).isBetween(30, 106));
        }
        // Three shares of at least 30 need 90, which is more than 80, so an empty list comes back.
        assertThat(RedPacketRandomUtils.randomAlgorithm1(3, 80, 30)).isEmpty();
        // an average below two still splits
        for (int i = 0; i < 20; i++) {
            // 150 spread over 100 shares averages 1.5 each, with a minimum of 1.
            assertThat(RedPacketRandomUtils.randomAlgorithm1(100, 150, 1)).hasSize(100);
        }
        // main is run once with no arguments and its output is not checked.
        RedPacketRandomUtils.main(new String[0]);
    }

    @Test
    void batchQueues() throws Exception {
        List<List<String>> batches = new CopyOnWriteArrayList<>();
        List<List<String>> consumeBatches = new CopyOnWriteArrayList<>();
        List<String> threads = new CopyOnWriteArrayList<>();
        List<String> scenes = new CopyOnWriteArrayList<>();
        // The assertions below expect this service to deliver batches of 1 or 2 items and the
        // second service batches of 1 to 3.
        AbstractQueueService<String> service = new AbstractQueueService<String>(100, 2, 2, 50) {
            @Override
            protected void batchConsumeMsg(List<String> ts) {
                // A copy is stored, so the recorded batch does not depend on what the queue does
                // with ts afterwards.
                batches.add(new ArrayList<>(ts));
                threads.add(Thread.currentThread().getName());
                // Records the perf-test scene seen on the consuming thread, which is checked below
                // for the batch that holds p.
                scenes.add(String.valueOf(InternalPerfTestContext.getCurrentSceneId()));
            }
        };
        AbstractQueueConsumeService<String> consumeService = new AbstractQueueConsumeService<String>(100, 3, 50) {
            @Override
            protected void batchConsumeMsg(List<String> ts) {
                consumeBatches.add(new ArrayList<>(ts));
            }
        };
        for (String s : Arrays.asList("a", "b", "c", "d", "e")) {
            service.addQueue(s);
            consumeService.addQueue(s.toUpperCase());
        }
        // Only p is added while marked as a perf test, and markAsNormal in finally clears the mark
        // even if addQueue throws.
        InternalPerfTestContext.markAsPerfTest("scene-1", false);
        try {
            service.addQueue("p");
        } finally {
            InternalPerfTestContext.markAsNormal();
        }
        // The first sleep gives the workers time to drain the items before destroy, and the second
        // gives them time to finish after it.
        Thread.sleep(200);
        service.destroy();
        consumeService.destroy();
        Thread.sleep(200);
        // destroy stops the queues
        assertThatThrownBy(() -> service.addQueue("late")).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> consumeService.addQueue("late")).isInstanceOf(IllegalStateException.class);

        // Lower-case items came through the first service and upper-case ones through the second;
        // sorting puts upper case first, and containsExactly then proves each item was consumed
        // exactly once.
        List<String> consumed = new ArrayList<>();
        batches.forEach(consumed::addAll);
        consumeBatches.forEach(consumed::addAll);
        Collections.sort(consumed);
        assertThat(consumed).containsExactly("A", "B", "C", "D", "E", "a", "b", "c", "d", "e", "p");
        assertThat(batches).allSatisfy(b -> assertThat(b.size()).isBetween(1, 2));
        assertThat(consumeBatches).allSatisfy(b -> assertThat(b.size()).isBetween(1, 3));
        assertThat(threads).doesNotContain(Thread.currentThread().getName());
        // p must sit alone in one batch, and that batch alone must carry scene-1.
        int perfBatch = batches.indexOf(Collections.singletonList("p"));
        assertThat(scenes.get(perfBatch)).isEqualTo("scene-1");
        assertThat(scenes).filteredOn("scene-1"::equals).hasSize(1);

        // Both argument sets are refused by the constructor.
        assertThatThrownBy(() -> new BatchConsumeBlockingQueue<String>(10, 5, 2, 100, ts -> { }))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new BatchConsumeBlockingQueue<String>(10, 5, 0, 0, ts -> { }))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
