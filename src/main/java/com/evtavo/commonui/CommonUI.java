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
      // 1 shows a status message as one block; any other value splits off its last line as a
      // subtitle.
      public int messageStyle = 0;
      // Which status panels offer the report button.
      public boolean reportOnOk = false;
      public boolean reportOnWarning = true;
      public boolean reportOnOutage = true;
   }
}
