/*
 * Splits an integer total into a given number of random integer amounts, each at least minAmount
 * and at most twice the truncated average, summing exactly to the total, or returns an empty list
 * when that cannot be met. randomAlgorithm1 draws each amount from a band picked by the running
 * deviation from the average, and overflow checks that enough remains for the later minimums; main
 * only prints one sample split and its timing.
 */
package cn.com.talrevex.kjy.base.api.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedPacketRandomUtils {

	private static final Logger log = LoggerFactory.getLogger(RedPacketRandomUtils.class);

	private static Random random = new Random();

	public static void main(String[] args) {

		long start = System.currentTimeMillis();

		int redPacketAmount = 160;
		int redPacketNum = 3;
		int minAmount = 30;

		List<Integer> amountList = randomAlgorithm1(redPacketNum, redPacketAmount, minAmount);
		for (Integer amount : amountList) {
			System.out.println(amount);
		}
		System.out.println("======");
		System.out.println(amountList.stream().mapToInt(amount -> amount).sum());

		double ave = (double) redPacketAmount / redPacketNum;
		int max = (int) ave * 2;

		System.out.println(ave);
		System.out.println(max);

		System.out.println("===");
		System.out.println(System.currentTimeMillis() - start);
	}

	/**
	 * 分金算法一：围绕平均值随机分配，累计偏差在后续分配中抵消，最后一个红包取剩余金额
	 *
	 * @param redPacketNum 红包个数
	 * @param redPacketAmount 红包总金额
	 * @param minAmount 最小金额
	 * @return 金额list，分配失败时为空
	 */
	public static List<Integer> randomAlgorithm1(int redPacketNum, int redPacketAmount, int minAmount) {

		// 最小值不超过平均值
		if (redPacketNum * minAmount > redPacketAmount) {
			return Collections.emptyList();
		}

		List<Integer> result = new ArrayList<>();

		// max below casts before multiplying: 160 over 3 gives ave 53.33 and max 53*2 = 106.
		double ave = (double) redPacketAmount / redPacketNum;
		// 限制最大值为2倍平均值
		int max = (int) ave * 2;

		// Running sum of (amount - ave); below zero means earlier amounts ran low, so the next
		// draw comes from the upper band.
		double offset = 0;

		int originalAmount = redPacketAmount;
		int originalNum = redPacketNum;

		int totalAmount = 0;

		while (redPacketNum > 0) {
			if (redPacketNum == 1) {
				// The last amount takes the remainder, so the sum matches the total; it may still
				// break the bounds and void the result.
				result.add(redPacketAmount);
				totalAmount += redPacketAmount;
				if (redPacketAmount > max || redPacketAmount < minAmount) {
					log.error("randomAlgorithm1, amount error, redPacketNum={}, redPacketAmount={}, minAmount={}, amount={}", originalNum,
							originalAmount, minAmount, redPacketAmount);
					return Collections.emptyList();
				}
				break;
			}
			// 分配下限，当累计低于平均值时，直接从均值开始
			int singleMin = offset < 0 ? (int) Math.ceil(ave) : minAmount;
			// 分配上限
			int singleMax = offset < 0 ? max : (int) ave;
			// 随机生成；
			int amount = random.nextInt(singleMax);
			// nextInt excludes singleMax, and every draw at or below singleMin becomes singleMin.
			// Example 160/3/30: first band 30..52, say 40, offset -13.33; second band 54..105, say
			// 70; the last gets 50.
			if (amount <= singleMin) {
				amount = singleMin;
			}

			// If the remainder could not give each later amount minAmount, the band's lower bound
			// is used instead.
			if (overflow(redPacketAmount - amount, redPacketNum - 1, minAmount)) {
				amount = singleMin;
			}

			if (amount <= max && amount >= minAmount) {
				result.add(amount);
				totalAmount += amount;

				offset = offset + amount - ave;
				redPacketNum--;
				redPacketAmount -= amount;
			} else {
				log.error("randomAlgorithm1, amount error, redPacketNum={}, redPacketAmount={}, minAmount={}, amount={}", originalNum,
						originalAmount, minAmount, amount);
				return Collections.emptyList();
			}
		}

		if (totalAmount != originalAmount) {
			log.error("randomAlgorithm1, totalAmount != redPacketAmount, redPacketNum={}, redPacketAmount={}, minAmount={}, totalAmount={}",
					originalNum, originalAmount, minAmount, totalAmount);
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * 剩余金额是否已经无法满足最小金额
	 *
	 * @param surplusTotalAmount 剩余红包金额
	 * @param surplusTotalNum 剩余个数
	 * @param minAmount 最小金额
	 * @return 不足时返回 true
	 */
	private static boolean overflow(int surplusTotalAmount, int surplusTotalNum, int minAmount) {
		int needTotalAmount = minAmount * surplusTotalNum;
		return surplusTotalAmount < needTotalAmount;
	}

}
