package com.evtavo.commonui;

public class CommonUI {
   public static Params params = null;

   public static void init(Params params) {
      // params is stored before the check, so it stays set even when this throws for a missing
      // region.
      CommonUI.params = params;
      if (params.region == null) {
         throw new IllegalStateException("region must be set");
      }
   }

   public static class Params {
      public int theme = 0;
      public boolean enableFeedback = true;
      public boolean debugMode = false;
      public boolean showBanner = false;
      public String region = null;
   }
}
