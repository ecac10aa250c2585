package cn.renvatra.app;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * The checks AppUpdater applies to every update URL, manifest and downloaded archive.
 */
public final class UpdatePolicy {
  private UpdatePolicy() {}

  /**
   * Only a well-formed https URL with no user info, no port of its own and no fragment, whose
   * lower-cased host is one of hosts. Anything that does not parse is refused.
   */
  public static boolean allowedUrl(String url, Set<String> hosts) {
    try {
      URI u = new URI(url);
      return "https".equals(u.getScheme()) && u.getRawUserInfo() == null && u.getPort() == -1
          && u.getRawFragment() == null && u.getHost() != null
          && hosts.contains(u.getHost().toLowerCase(Locale.ROOT));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * A positive version code, a size above 0 and within the 100 MiB that a download accepts, a
   * SHA-256 of 64 hex digits and a version name that is not blank and at most 64 characters.
   */
  public static boolean validManifest(long versionCode, long bytes, String sha256, String versionName) {
    return versionCode > 0 && bytes > 0 && bytes <= 100L * 1024 * 1024
        && sha256 != null && sha256.matches("[0-9a-fA-F]{64}")
        && versionName != null && !versionName.trim().isEmpty() && versionName.length() <= 64;
  }

  /**
   * The archive must be the installed package, carry exactly the offered version code, be newer
   * than the installed build and be signed by the same non-empty set of certificates.
   */
  public static boolean validPackage(String installedPackage, long installedCode, String archivePackage,
      long archiveCode, long offeredCode, Set<String> installedSigners, Set<String> archiveSigners) {
    return installedPackage != null && installedPackage.equals(archivePackage)
        && archiveCode == offeredCode && archiveCode > installedCode
        && !installedSigners.isEmpty() && installedSigners.equals(archiveSigners);
  }
}
