/*
 * Reads CPU and board details from /proc/cpuinfo, the per-core directories under
 * /sys/devices/system/cpu and build properties, and turns them into short strings and numbers for
 * display. Core counts take the larger of the "processor" line count and the cpuN directory count.
 * getCpuSignature builds a compact key from the implementer, architecture, variant, part and
 * revision fields and keeps it in a static field once it is non-empty. Frequency comes from the
 * largest per-core maximum, with a BogoMIPS fallback when no core reports one.
 */
package com.zenberia.multispace.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.unity3d.tools.device.DeviceInfo;
import com.unity3d.tools.device.FileUtil;
import com.unity3d.tools.device.SystemPropertyReader;
import com.unity3d.tools.device.collections.BiMapper;
import com.unity3d.tools.device.collections.CollectionUtils;
import com.unity3d.tools.device.collections.Mapper;
import com.unity3d.tools.device.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfoHelper {
  private static final String TAG = "CPUHelper";
  /**
   * Source for processor counts, model names, the signature fields and BogoMIPS; every cpuinfo
   * read in this class goes through it.
   */
  private static String cpuInfoPath = "/proc/cpuinfo";
  /**
   * Suffix appended to a core directory's absolute path, e.g. "/sys/devices/system/cpu/cpu0" plus
   * this gives the file holding that core's maximum frequency in kHz.
   */
  static String maxFreqPath = "/cpufreq/cpuinfo_max_freq";
  static String minFreqPath = "/cpufreq/cpuinfo_min_freq";
  static String curFreqPath = "/cpufreq/scaling_cur_freq";
  /**
   * Reused only while it holds a non-empty value; a null or "" result makes the next
   * getCpuSignature call scan again.
   */
  private static String cachedCpuSignature;
  private static int coreCount;

  /**
   * Counts cpuinfo lines that contain "processor" and end in a digit, so "processor : 3" counts
   * once per core entry; an unreadable or empty file gives 0.
   */
  private static int countProcessors() {
    int cores = 0;
    final String stats =
        FileUtil.readFile(cpuInfoPath);
    boolean isEmpty = TextUtils.isEmpty(stats);
    if (!isEmpty) {
      // MULTILINE makes ^ and $ match at each line, letting one find() loop visit every core
      // entry.
      Pattern pattern = Pattern.compile("^.*processor.*\\d$", Pattern.MULTILINE);

      Matcher matcher = pattern.matcher(stats);
      while (matcher.find()) {
        cores++;
      }
    }

    return cores;
  }

  /**
   * Devices whose Build.MODEL starts with "SM-N910" read "model name" directly; others try
   * "Processor" and fall back to "model name" when that value is empty or mentions neither "ARM"
   * nor "aarch64".
   */
  private static String readCpuModel() {
    String model;
    if (Build.MODEL.startsWith("SM-N910")) {
      model = readCpuInfoField("model name");
    } else {
      model = readCpuInfoField("Processor");
      if (TextUtils.isEmpty(model) || (!model.contains("ARM") && !model.contains("aarch64"))) {
        model = readCpuInfoField("model name");
      }
    }
    return model;
  }

  /**
   * Cuts the model down to "ARM", one more character and the digits after it, e.g. "ARMv7
   * Processor rev 3 (v7l)" gives "ARMv7"; text without such a match is returned whole, and null or
   * empty gives "".
   */
  private static String extractArmModel(String model) {
    if (!TextUtils.isEmpty(model)) {
      Pattern pattern = Pattern.compile("(ARM.\\d+)", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(model);
      if (matcher.find()) {
        model = matcher.group(1);
      }
    } else
      model = "";
    return model;
  }

  /**
   * Result shapes: x86 gives just the core count, e.g. "8"; one core type gives
   * "cores.impl.part.variant.rev.arch"; mixed cores join each field's values with "&". Any
   * exception while parsing falls back to the core count alone and is logged.
   */
  public static String getCpuSignature() {

    if (TextUtils.isEmpty(cachedCpuSignature)) {

      int cpuCores = Math.max(countProcessors(), countCpuCores());

      if (DeviceInfo.isX86()) {
        cachedCpuSignature = "" + cpuCores;
      } else {

        try {
          // Each list holds every matching line in file order, so index i of each list describes
          // the same core entry when the file lists all five fields for every core.
          List<List<String>> all = Arrays.asList(
                  FileUtil.findLines(cpuInfoPath, "CPU implementer"),
                  FileUtil.findLines(cpuInfoPath, "CPU architecture"),
                  FileUtil.findLines(cpuInfoPath, "CPU variant"),
                  FileUtil.findLines(cpuInfoPath, "CPU part"),
                  FileUtil.findLines(cpuInfoPath, "CPU revision"));

          List<List<String>> cols = new ArrayList<>();
          for (List<String> col : all) {
            List<String> values = new ArrayList<>();
            for (String s : col) {
              if (!TextUtils.isEmpty(s)) {
                // Only the text between the first and second colon is kept and normalized, e.g.
                // "CPU part : 0xD03" becomes "d03"; lines without a value add "", keeping list
                // positions aligned.
                String[] segs = s.split(":");
                if (segs.length > 1) {
                  values.add(normalizeHex(segs[1]));
                  continue;
                }
              }
              values.add("");
            }
            cols.add(values);
          }

          // Lists of unequal length cannot be paired by index, so that case is handled like a
          // single-entry file and only the first value of each list is used.
          boolean validFormat = true;
          for (int j = 1; j < cols.size(); j++) {
            if (cols.get(j).size() != cols.get(j - 1).size()) {
              validFormat = false;
              break;
            }
          }

          List<String> impls = cols.get(0);
          List<String> archs = cols.get(1);
          List<String> variants = cols.get(2);
          List<String> parts = cols.get(3);
          List<String> revs = cols.get(4);
          if (!validFormat || impls.size() == 1) {
            String impl = impls.get(0);
            String arch = archs.get(0);
            // Handles a single entry that already holds two parts joined by "&", e.g. "d03 &
            // 0xd09": each half is normalized, and a variant or revision without "&" is reused for
            // both halves.
            if (parts.get(0).contains("&")) {
              String[] tmp = parts.get(0).split("&");
              String part = tmp[0].trim();
              String part2 = normalizeHex(tmp[1]);

              tmp = variants.get(0).split("&");
              String var1;
              String var2;
              if (tmp.length > 1) {
                var1 = tmp[0].trim();
                var2 = normalizeHex(tmp[1]);
              } else {
                var1 = tmp[0].trim();
                var2 = var1;
              }

              tmp = revs.get(0).split("&");
              String rev1;
              String rev2;
              if (tmp.length > 1) {
                rev1 = tmp[0].trim();
                rev2 = normalizeHex(tmp[1]);
              } else {
                rev1 = tmp[0].trim();
                rev2 = rev1;
              }

              // Puts the lexically larger part first, matching the descending order of the
              // multi-core branch; "d03" against "d09" compares below 0, so the output reads
              // "d09&d03" with variants and revisions swapped to stay paired.
              if (part.compareTo(part2) > 0) {
                cachedCpuSignature =
                        String.format("%d.%s.%s&%s.%s&%s.%s&%s.%s", cpuCores, impl, part, part2, var1,
                                      var2, rev1, rev2, arch);
              } else {
                cachedCpuSignature =
                        String.format("%d.%s.%s&%s.%s&%s.%s&%s.%s", cpuCores, impl, part2, part, var2,
                                      var1, rev2, rev1, arch);
              }
            } else {
              String part = parts.get(0).trim();
              String variant = variants.get(0).trim();
              String rev = revs.get(0).trim();
              cachedCpuSignature =
                      String.format("%d.%s.%s.%s.%s.%s", cpuCores, impl, part, variant, rev, arch);
            }
          } else {
            // One CoreType per core entry; identical field sets collapse in the HashSet, so eight
            // cores of two kinds leave two entries.
            List<CoreType> coreTypeList = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
              CoreType coreType = new CoreType();
              coreType.architecture = archs.get(i);
              coreType.implementer = impls.get(i);
              coreType.part = parts.get(i);
              coreType.variant = variants.get(i);
              coreType.revision = revs.get(i);
              coreTypeList.add(coreType);
            }
            HashSet<CoreType> set = new HashSet<CoreType>(coreTypeList);
            List<CoreType> list = new ArrayList<>(set);
            // Sorts by part string in descending order because HashSet iteration order is
            // unspecified; this keeps the joined string the same from run to run.
            Collections.sort(list, new Comparator<CoreType>() {
              @Override
              public int compare(CoreType lhs, CoreType rhs) {
                return rhs.part.compareTo(lhs.part);
              }
            });

            String variant = "";
            String part = "";
            String rev = "";
            // Joins the sorted values position by position, e.g. parts d09 and d03 give "d09&d03",
            // with variants and revisions in the same order.
            for (int i = 0; i < list.size(); i++) {
              if (i == 0) {
                variant = list.get(i).variant;
                part = list.get(i).part;
                rev = list.get(i).revision;
              } else {
                variant = variant + "&" + list.get(i).variant;
                part = part + "&" + list.get(i).part;
                rev = rev + "&" + list.get(i).revision;
              }
            }

            // With no core entries at all the signature stays unset, so the method returns null
            // and the next call scans again.
            if (list.size() > 0) {
              // Architecture and implementer come from the first sorted entry only; other core
              // types contribute just part, variant and revision.
              String arch = list.get(0).architecture;
              String impl = list.get(0).implementer;
              cachedCpuSignature =
                      String.format("%d.%s.%s.%s.%s.%s", cpuCores, impl, part, variant, rev, arch);
            }
          }
        } catch (Throwable t) {
          cachedCpuSignature = "" + cpuCores;
          Logger.error(TAG, t);
        }
      }
    }
    return cachedCpuSignature;
  }

  /**
   * Trims, lowercases and drops a leading "0x", so " 0xD03 " becomes "d03"; null or empty input is
   * returned unchanged.
   */
  private static String normalizeHex(String str) {
    if (!TextUtils.isEmpty(str)) {
      str = str.trim().toLowerCase();
      if (str.startsWith("0x")) {
        str = str.substring(2);
      }
    }
    return str;
  }

  /**
   * Joins the cpuinfo "Hardware" value and the board platform, as "hw(platform)" when both are
   * present or either one alone; a value containing Build.MODEL is left out.
   */
  public static String getHardwareDescription() {
    if (DeviceInfo.isX86()) { return CpuInfo.getCpuName(); }
    final StringBuilder builder = new StringBuilder();
    String hardware = CpuInfoHelper.readCpuInfoField("Hardware");
    if (Build.MODEL != null && hardware.contains(Build.MODEL)) {
      hardware = null;
    }
    if (hardware != null) {
      builder.append(hardware);
    }

    String soc = getSocPlatform();
    if (Build.MODEL != null && soc.contains(Build.MODEL)) {
      soc = null;
    }

    if (!TextUtils.isEmpty(soc)) {
      // An empty "Hardware" value was appended above without adding text, so the platform then
      // stands alone rather than in parentheses.
      if (TextUtils.isEmpty(builder)) {
        builder.append(soc);
      } else {
        builder.append("(").append(soc).append(")");
      }
    }

    return builder.toString();
  }

  /**
   * Formats "(cores)model", e.g. "(8)ARMv8"; a count of 0 is shown as 1.
   */
  public static String getCpuSummary() {
    long cores = Math.max(countProcessors(), countCpuCores());
    String model = extractArmModel(readCpuModel());
    return String.format("(%d)%s", cores == 0 ? 1 : cores, model);
  }

  /**
   * Sysfs maximum frequencies are in kHz, so 2016000 becomes 2016 MHz; when no core reports one,
   * the truncated BogoMIPS value is returned instead.
   */
  public static long getMaxFreqMhz() {
    long maxFreqFromDirs = getMaxCpuFreqFromDirs();
    if (maxFreqFromDirs == 0) {
      return readBogoMips();
    } else {
      return maxFreqFromDirs / 1000L;
    }
  }

  /**
   * Parses the text after the first colon of the BogoMIPS line and truncates it, e.g. "BogoMIPS :
   * 38.40" gives 38; a missing line or colon gives 0.
   */
  private static int readBogoMips() {
    String mips = FileUtil.findLine(cpuInfoPath, "BogoMIPS");
    if (!TextUtils.isEmpty(mips)) {
      int i = mips.indexOf(':');
      if (i >= 0) {
        return (int) Float.parseFloat(mips.substring(i + 1).trim());
      }
    }
    return 0;
  }

  public static String getCpuModel() {
    if (DeviceInfo.isX86()) {
      return "Intel x86";
    }
    String model = readCpuModel();
    return extractArmModel(model);
  }

  /**
   * Hands the mapper null when the cpu directory is missing or has no cpuN entries; otherwise
   * hands it (path, max frequency) pairs, which can be an empty list.
   */
  private static <T> T scanCpuCoreDirs(Mapper<List<Pair<String, Integer>>, T> mapper) {
    final File cpuDir = new File("/sys/devices/system/cpu");
    if (!cpuDir.exists()) {
      return mapper.apply(null);
    }

    final File[] coreArray = cpuDir.listFiles(new CpuDirFilter());
    if (coreArray == null || coreArray.length < 1) {
      return mapper.apply(null);
    }

    List<Pair<String, Integer>> coreDirs = new ArrayList<>();
    for (File file : coreArray) {
      String coreFileName = file.getAbsolutePath();
      // A core whose frequency file is missing or not an integer is skipped rather than failing
      // the whole scan.
      try {
        String maxFreqStr = FileUtil.readFirstLine(coreFileName + maxFreqPath);
        int maxFreq = Integer.parseInt(maxFreqStr);
        coreDirs.add(Pair.create(coreFileName, maxFreq));
      } catch (Throwable ignored) {
      }
    }
    return mapper.apply(coreDirs);
  }

  /**
   * Counts cpuN directories; if listing throws, the initial 1 is returned.
   */
  public static int countCpuCores() {
    int count = 1;
    try {
      File cpuDir = new File("/sys/devices/system/cpu/");
      File[] files = cpuDir.listFiles(new CpuDirFilter());
      count = files.length;
    } catch (Exception ignored) {
    }
    return count;
  }

  static class CpuDirFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
      // Accepts only "cpu" plus exactly one digit, so cpu0 to cpu9 match while cpufreq, cpuidle
      // and cpu10 do not.
      return Pattern.matches("cpu[0-9]", file.getName());
    }
  }

  /**
   * Reduces the pairs to their largest frequency starting from 0, so a missing directory and a
   * list with no readable core both give 0, which getMaxFreqMhz treats as the cue for its
   * fallback.
   */
  private static int getMaxCpuFreqFromDirs() {
    return scanCpuCoreDirs(new Mapper<List<Pair<String, Integer>>, Integer>() {
      @Override
      public Integer apply(List<Pair<String, Integer>> params) {
        if (params == null) {
          return 0;
        }
        return CollectionUtils.reduce(params, 0, new BiMapper<Pair<String, Integer>, Integer, Integer>() {
          @Override
          public Integer apply(Pair<String, Integer> pair, Integer max) {
            return Math.max(pair.second, max);
          }
        });
      }
    });
  }

  /**
   * Returns the trimmed text between the first and second colon of the line found for the key, or
   * "" when no line is found; a value containing its own colon is cut there.
   */
  private static String readCpuInfoField(String key) {
    String line = FileUtil.findLine(cpuInfoPath, key);
    if (!TextUtils.isEmpty(line)) {
      // A field with nothing after ":" gives "".
      String[] segs = line.split(":");
      return segs.length > 1 ? segs[1].trim() : "";
    } else {
      return "";
    }
  }

  /**
   * Samsung devices with no "Hardware" value try ro.chipname and then ro.board.platform; others
   * read only ro.board.platform. The text after "=" is used, and the live system property is the
   * last fallback.
   */
  private static String getSocPlatform() {
    String platform = null;
    String platformProperty = null;
    if ("samsung".equalsIgnoreCase(Build.BRAND) && TextUtils.isEmpty(readCpuInfoField("Hardware"))) {
      platformProperty = FileUtil.findLine("/system/build.prop", "ro.chipname");
      if (TextUtils.isEmpty(platformProperty)) {
        platformProperty = FileUtil.findLine("/system/build.prop", "ro.board.platform");
      }
    } else {
      platformProperty = FileUtil.findLine("/system/build.prop", "ro.board.platform");
    }

    if (!TextUtils.isEmpty(platformProperty)) {
      final String[] tokens = platformProperty.split("=");
      if (tokens.length > 1) {
        platform = tokens[1].trim();
      }
    }

    if (TextUtils.isEmpty(platform)) {
      platform = SystemPropertyReader.get("ro.board.platform", "");
    }

    return platform;
  }

  /**
   * Field set of one core type; equals compares all five fields so the HashSet in getCpuSignature
   * drops duplicate cores.
   */
  private static class CoreType {
    String architecture;
    String implementer;
    String part;
    String variant;
    String revision;

    @Override
    public boolean equals(Object o) {
      CoreType coreType = (CoreType) o;
      return TextUtils.equals(implementer, coreType.implementer)
              && TextUtils.equals(architecture, coreType.architecture)
              && TextUtils.equals(variant, coreType.variant)
              && TextUtils.equals(part, coreType.part)
              && TextUtils.equals(revision, coreType.revision);
    }

    @Override
    public int hashCode() {
      // Hashes the concatenation of the same five fields equals compares, so equal objects share a
      // hash; null fields enter as "null".
      return (implementer + architecture + variant + part + revision).hashCode();
    }
  }

}
