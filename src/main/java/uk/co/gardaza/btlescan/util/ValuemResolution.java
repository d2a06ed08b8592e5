/*
 * Looks up three float limits for a pipe size in a static table built at first construction; the
 * minimum is always 0.
 */
package uk.co.gardaza.btlescan.util;

import java.util.HashMap;

public class ValuemResolution {

        private static HashMap<Integer, float []> msInch;
        private float MIN = 0, Q4, Q1,  max;

        /**
         * Only sizes 1, 2, 3, 4, 6 and 8 are in the table; any other size makes get return null,
         * and the index read then throws NullPointerException. For size 2, Q1 is 0.25, Q4 is 31.25
         * and max is 50.
         */
        public ValuemResolution(int pPipeSizeInch) {
            if (msInch == null) {
                init();
            }
            float[] lGetValueInch = msInch.get(pPipeSizeInch);
            Q1 = lGetValueInch[0];
            Q4 = lGetValueInch[1];
            max = lGetValueInch[2];
        }

        private static void init() {
            msInch = new HashMap<>();

            msInch.put(1, new float[]{0.16F, 20F, 30});
            msInch.put(2, new float[]{0.25F, 31.25F, 50});
            msInch.put(3, new float[]{0.63F, 78.75F, 125});
            msInch.put(4, new float[]{0.8F, 125F, 200});
            msInch.put(6, new float[]{2F, 312.5F, 400});
            msInch.put(8, new float[]{3.2F, 500F, 600});
        }

        public float getMax() {
            return max;
        }

        public float getMin() {
            return MIN;
        }

        public float getQ1() {
            return Q1;
        }

        public float getQ4() {
            return Q4;
        }
}
