/*
 * Releases an export or fails it with compression_parameters_unsupported, depending on the action
 * code fixed at construction.
 */
package com.renrania.app;

public final class ExportRunnable implements Runnable {
   // 0 — освободить экспорт, иначе — завершить его с ошибкой неподдерживаемых параметров.
   public final int action;

   public final MainActivity.Companion.ActiveExport export;

   public ExportRunnable(MainActivity.Companion.ActiveExport export, int action) {
      this.action = action;
      this.export = export;
   }

   @Override
   public final void run() {
      switch(this.action) {
         case 0:
            MainActivity.Companion.releaseExport(this.export);
            return;
         // Any code other than 0, such as 1 or -1, takes the failure path.
         default:
            MainActivity.Companion.failExport(this.export, "compression_parameters_unsupported");
      }
   }
}
