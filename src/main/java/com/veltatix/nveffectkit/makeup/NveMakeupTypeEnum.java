/*
 * Lists the makeup categories used as keys for single makeups, with a case-insensitive lookup by
 * constant name.
 */
package com.veltatix.nveffectkit.makeup;

public enum NveMakeupTypeEnum {
     Lip, //口红
     Eyebrow, //眉毛
     Eyeshadow, //眼影
     Eyelash, //睫毛
     Eyeliner, //眼线
     Blusher,  //腮红
     Shadow, //阴影
     Brighten, //亮彩
     Eyeball, //眼珠
     ComposeMakeup, //复合妆
     ;

        /**
         * Returns null for null or unmatched input. For example, "lip" gives Lip and
         * "COMPOSEMAKEUP" gives ComposeMakeup.
         */
        public static NveMakeupTypeEnum fromName(String name) {
            if (name == null) {
                return null;
            }

            for (NveMakeupTypeEnum nmte :values()) {
                if (name.equalsIgnoreCase(nmte.name())) {
                    return nmte;
                }
            }

            return null;
        }
}
