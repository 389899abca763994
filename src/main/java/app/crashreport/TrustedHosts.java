/*
 * Holds two host names, the game portal domain with and without www, in a static set built once
 * when the class loads; mapCapacity sizes the set so both fit without rehashing.
 */
package app.crashreport;

import java.util.LinkedHashSet;

import kotlin.collections.MapsKt;

public abstract class TrustedHosts {
   public static final LinkedHashSet trustedHosts;

   static {
      trustedHosts = new LinkedHashSet(MapsKt.mapCapacity(2));
      String[] hosts = {"game-portal.example", "www.game-portal.example"};
      for (int i=0;i<2;i++) {
         trustedHosts.add(hosts[i]);
      }
   }
}
