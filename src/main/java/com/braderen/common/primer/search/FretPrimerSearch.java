/*
 * Searches a DNA sequence for PCR primer pairs that flank FRET probe sites and keeps, per probe
 * site, up to 11 pairs that meet spacing, Tm and dimer rules around the probes. findPrimerPairs
 * runs the whole search: getSearchLimit fixes the primer windows, setup steps prepare the shared
 * matrices, and collectPairs then walks the probe sites. computeDeltaG and estimateTm score single
 * sense and antisense primers, and findPairs ranks the best of each before scanPairs combines them
 * into topCandidates. Search location 4 centres the window on a SNP and tests sites through
 * addPairs using a location list. Other locations narrow the windows per probe through
 * checkProductRange and use addCandidate. Results build up in candidates, groupedCandidates and
 * selectedSites, and buildCandidates turns them into PrimerPair records afterwards.
 */
package com.braderen.common.primer.search;

import com.braderen.common.fret.AbstractRBundle;
import com.braderen.common.fret.FRETProbeBundle;
import com.braderen.common.fret.data.FRETOptPrimerParameters;
import com.braderen.common.fret.data.FRETProbeParameters;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.OligoRange;
import com.braderen.common.oligo.data.PrimerCandidate;
import com.braderen.common.oligo.data.PrimerSite;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.ScoredPosition;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.app.AppContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 对 FRET 应用模式下的引物搜索进行处理。
 */
public class FretPrimerSearch extends PrimerSearcher {
    /**
     * Progress step passed to resultStore.updateCurrentValue for each probe site that gains pairs.
     * findPrimerPairs sets it to the store's maximum divided by alternateOligoCount + 2, e.g. 1000
     * / (3 + 2) = 200.
     */
    protected int binSize = 0;
    /**
     * Index of the SNP inside the trimmed window (SNP location − 1 − sequenceOffset). Only the
     * search-location-4 branch of getSearchLimit sets it, and the dimer checks that swap in the
     * variant base read it.
     */
    private int snpIndex;

    /**
     * Supplies message text; the second constructor replaces this default with the bundle it is
     * given.
     */
    AbstractRBundle fretBundle = new FRETProbeBundle();

    /**
     * leftMin to rightMax hold the sense and antisense start ranges found by getSearchLimit.
     * checkProductRange overwrites leftMargin, extraLength, searchStart and extraOffset for every
     * probe site and clamps its narrowed ranges back inside these saved ones.
     */
    protected int leftMin;
    protected int leftMax;
    protected int rightMin;
    protected int rightMax;
    /**
     * Holds the negated getMulMaxDG value. A primer–probe pairing passes only when both energies
     * returned by the pairing search are at or above it, e.g. getMulMaxDG 6 gives −6, so a pairing
     * of −7.2 fails.
     */
    protected float maxDG = 0.0F;
    /**
     * Probe ranges matched by exact start and length in findLocationAt. Only
     * findPrimerPairsWithLocations sets it, and addPairs needs it.
     */
    protected List locationList;
    /**
     * Counts probe sites that gained pairs in addCandidate while the deferred second pass of
     * collectPairs was running.
     */
    public int secondPassCount = 0;

    /**
     * Sites skipped on the first pass because they overlap an already selected site; collectPairs
     * replays them once the input list is exhausted.
     */
    protected List deferredList = new ArrayList();
    /**
     * True while collectPairs walks the caller's list. It is false during the replay of deferred
     * sites, which stops overlap deferral and makes initParameters reorder the groups.
     */
    protected boolean firstPass = true;
    /**
     * Per-site groups of indexes into candidates, ordered like the sorted selectedSites when a
     * second pass ran; built by initParameters.
     */
    protected List resultGroups;
    /**
     * Added to sequenceOffset when thermoModel is configured and again in buildCandidates, moving
     * reported positions by this many bases.
     */
    protected int windowShift = 0;
    /**
     * Best primer pairs from scanPairs, in ascending score order; only the first baseOffset
     * entries are real pairs. During a retry it holds the sorted overlap candidates instead.
     */
    protected PrimerCandidate[] topCandidates;
    /**
     * Antisense start bound saved by getSearchLimit, so buildCandidates can restore searchStart
     * after checkProductRange changed it for each site.
     */
    protected int rightWindowStart;
    /**
     * Span of the current probe site, from the first probe's start to the second probe's end;
     * checkProductRange reads both values.
     */
    protected int probeStart = 0;
    protected int probeEnd = 0;
    /**
     * Flat store of every kept pair. sortAndStore appends up to 11 per site and records their
     * positions in groupedCandidates, so removing or reordering entries would break those indexes.
     */
    protected List candidates = new ArrayList();
    /**
     * One list of Integer indexes into candidates per accepted site, in acceptance order. Its size
     * is the site count that limits the collectPairs loop.
     */
    protected List groupedCandidates = new ArrayList();
    /**
     * Probe sites that received at least one pair. It stays parallel to groupedCandidates until
     * initParameters sorts it.
     */
    protected List selectedSites = new ArrayList();
    protected FRETOptPrimerParameters primerParams;
    protected FRETProbeParameters probeParams;
    protected int minProbeLength;
    /**
     * Turns the base distance between probe centre and product centre into a penalty scale;
     * prepare sets its value.
     */
    protected float lengthScale;
    /**
     * Rejection counters reported by getRejectionSummary. computeDeltaG and estimateTm also add
     * position rejections to spacingRejects.
     */
    protected int dimerRejects2 = 0;
    protected int spacingRejects = 0;
    protected int tmRejects = 0;
    /**
     * 0 when a sense probe is output, 1 otherwise. It decides which side of the probe needs the
     * 10-base gap and which dimer check applies.
     */
    protected int senseOrientation = 0;
    private final float minTmGap = 4.0F;
    /**
     * Holds the 5-base end duplex energy of each antisense primer that reaches that step in
     * estimateTm. It is indexed by window position and length index.
     */
    private float[][] dgMatrix;
    /**
     * Pairs that scanPairs set aside because they overlap a kept pair. findPrimerPairs reuses
     * them, sorted, when the first run selects no site.
     */
    List overlapCandidates;
    /**
     * True during the second collectPairs run over overlap candidates. That run skips findPairs,
     * so topCandidates is not rebuilt.
     */
    boolean retrying;
    /**
     * Set from hasTemplate. It makes the constructor run loadSequence and lets setRangeHead keep
     * the whole sequence.
     */
    private boolean templateFlag = false;
    int initCount = 0;

    /**
     * 创建 FretPrimerSearch 实例。
     */
    public FretPrimerSearch(String inputSequence, Snp variant, SequenceData searchData, FRETOptPrimerParameters primerParams, FRETProbeParameters probeParams, ReactionConditions reactionConditions, SearchOptions searchContext, int windowShift, OligoScorer preScorer, TemplateStruct templateSequence) {
        super(inputSequence, variant, searchData, primerParams, reactionConditions, searchContext, preScorer, templateSequence);
        this.primerParams = primerParams;
        this.probeParams = probeParams;
        this.windowShift = windowShift;
        // Orientation 0 means the probe is reported on the sense strand. addCandidate,
        // spacingPenalty and the dimer checks read this flag.
        if (this.probeParams.isOutputSenseProbe()) {
            this.senseOrientation = 0;
        } else {
            this.senseOrientation = 1;
        }

        // Negated so it can be compared directly with the negative free energies from the pairing
        // search.
        this.maxDG = -this.probeParams.getMulMaxDG();
    }

    /**
     * 创建 FretPrimerSearch 实例。
     */
    public FretPrimerSearch(String inputSequence, Snp variant, SequenceData searchData, FRETOptPrimerParameters primerParams, FRETProbeParameters primerParams1, ReactionConditions reactionConditions, SearchOptions searchContext, int windowShift, AbstractRBundle bundle, OligoScorer scorer, TemplateStruct templateSequence, boolean hasTemplate) {
        super(inputSequence, variant, searchData, primerParams, reactionConditions, searchContext, scorer, templateSequence);
        this.primerParams = primerParams;
        this.probeParams = primerParams1;
        this.windowShift = windowShift;
        if (this.probeParams.isOutputSenseProbe()) {
            this.senseOrientation = 0;
        } else {
            this.senseOrientation = 1;
        }

        this.maxDG = -this.probeParams.getMulMaxDG();
        // With a template, the stored sequence is fetched and normalized right after the
        // superclass constructor, replacing the one passed in.
        this.fretBundle = bundle;
        this.templateFlag = hasTemplate;
        if (hasTemplate) {
            this.loadSequence();
        }

    }

    /**
     * 按主流程执行
     */
    public int findPrimerPairs(List list) {
        // Each accepted site advances progress by this step. At most alternateOligoCount + 1 sites
        // are accepted, so the total stays below getMaxValue, e.g. 4 × 200 = 800 of 1000.
        this.binSize = this.resultStore.getMaxValue() / (this.probeParams.getAlternateOligoCount() + 2);
        // Zero means the window was set up; any other value is returned as the state without
        // searching.
        if (this.getSearchLimit() == 0) {
            this.prepare();
            // The setup calls run in this fixed order before initialize. collectPairs is reached
            // only when initialize and checkAntisensePrimers both succeed.
            this.thermoModel.configure(this.sequenceLength, this.sequenceOffset + this.windowShift, this.lengthRange, this.minLength2);
            // 编码序列
            this.encodeSequence();
            this.computeCumulativeEnergies();
            this.precompute();
            // 计算歧义列表
            this.findAmbiguousPositions();
            this.computeSelfPairs();
            if (this.initialize()) {
                this.resetCounters();
                if (this.checkAntisensePrimers()) {
                    this.retrying = false;
                    // 收集匹配的结果
                    this.collectPairs(list);
                    // 没有结果时，改用重叠的候选引物对再试一次
                    if (this.selectedSites.size() == 0 && this.overlapCandidates.size() != 0) {
                        // The retry sorts the overlap list with CandidateScoreComparator and
                        // copies it into topCandidates, with baseOffset equal to its size, so
                        // every overlapping pair is tested against the sites. Setting retrying
                        // keeps collectPairs from calling findPairs, which would rebuild
                        // topCandidates.
                        this.retrying = true;
                        Collections.sort(this.overlapCandidates, new CandidateScoreComparator(this));
                        this.baseOffset = this.overlapCandidates.size();
                        this.topCandidates = null;
                        this.topCandidates = new PrimerCandidate[this.baseOffset];

                        for (int index = 0; index < this.baseOffset; ++index) {
                            this.topCandidates[index] = (PrimerCandidate) this.overlapCandidates.get(index);
                        }

                        this.collectPairs(list);
                    }
                }
            }
        }

        // state is 0 after collectPairs kept at least one group; collectPairs raises it when
        // nothing was found.
        return this.state;
    }

    /**
     * 检索符合要求的引物对集合
     */
    public int findPrimerPairsWithLocations(List list, List location) {
        // 此处将传入的 location 数据转为类中定义
        this.locationList = location;
        // 后续调用默认方法来实现
        this.findPrimerPairs(list);
        // Returns the same state as findPrimerPairs. The location list stays set for later
        // addPairs calls.
        return this.state;
    }

    /**
     * 集合符合要求的引物对
     */
    private void collectPairs(List list) {
        // Locations other than 4 narrow the primer windows around each probe site and run
        // findPairs again per site. Location 4 tests all sites against one topCandidates set
        // through addPairs.
        if (this.minEndLength != 4) {
            int sIndex = 0;
            this.firstPass = true;
            Object setLen = null;

            // Stops once alternateOligoCount + 1 sites have groups or the result store stops
            // running, e.g. 2 alternates allow 3 sites.
            while (this.groupedCandidates.size() < this.probeParams.getAlternateOligoCount() + 1 && this.resultStore.isRunning()) {
                if (sIndex < list.size()) {
                    // probeStart and probeEnd are taken from the site before checkProductRange
                    // reads them.
                    PrimerSite primerSite = (PrimerSite) list.get(sIndex++);
                    this.probeStart = primerSite.firstStart;
                    this.probeEnd = primerSite.secondStart + primerSite.secondLength;
                    // On the first pass an overlapping site goes to deferredList and is skipped.
                    // Otherwise checkProductRange still runs and must leave at least minProductLen
                    // of room, and the narrowed bounds it writes are what findPairs uses next.
                    if (this.firstPass && this.overlapsChosen(primerSite) || !this.checkProductRange()) {
                        continue;
                    }

                    // Outside a retry, isReady reruns the primer search inside the narrowed bounds
                    // and fills topCandidates, and the site is tested only if pairs were found.
                    // During a retry, the overlap candidates already in topCandidates are tested
                    // instead.
                    if (!this.retrying && this.isReady()) {
                        if (this.minEndLength != 4) {
                            this.addCandidate(primerSite);
                        }
                    } else if (this.minEndLength != 4) {
                        this.addCandidate(primerSite);
                    }
                } else {
                    // The list is exhausted. The loop stops if enough sites were found or nothing
                    // was deferred; otherwise it replays the deferred sites once with deferral
                    // turned off.
                    if (this.groupedCandidates.size() >= this.probeParams.getAlternateOligoCount() + 1 || this.deferredList.isEmpty()) {
                        break;
                    }

                    // 第二轮处理之前因重叠而推迟的位点
                    sIndex = 0;
                    this.firstPass = false;
                    // list now refers to the deferred sites, and a fresh deferredList takes their
                    // place.
                    list = this.deferredList;
                    this.deferredList = new ArrayList();
                }
            }
        } else if (this.retrying || !this.isReady()) {
            this.addPairs(list);
        } else {
            this.addPairs(list);
        }

        // With no groups, the FRET rejection summary becomes the annotation and state is raised.
        // Otherwise initParameters orders the groups and state is reset to 0.
        if (this.groupedCandidates.isEmpty()) {
            this.setAnnotation(this.getRejectionSummary());
            ++this.state;
        } else {
            this.initParameters();
            this.state = 0;
        }

    }

    /**
     * 获取搜索的边界数据
     */
    @Override
    protected int getSearchLimit() {
        // For locations other than 4, the superclass limits are computed with minEndLength set to
        // 2. The real search location is restored afterwards to choose mgFactor.
        this.minEndLength = this.primerParams.getSearchLocation();
        if (this.primerParams.getSearchLocation() != 4) {
            this.minEndLength = 2;
            if (super.getSearchLimit() != 0) {
                return this.state;
            }

            this.minEndLength = this.primerParams.getSearchLocation();
            // Location 1 spreads the position penalty over the sense start range and location 0
            // over the antisense range. mgFactor is 0.999 divided by that range's width (at least
            // 1), e.g. width 100 gives 0.00999.
            if (this.minEndLength == 1) {
                this.unusedCounter = this.extraLength - this.leftMargin;
                this.mgFactor = 0.999F / (float) Math.max(this.unusedCounter, 1);
            } else if (this.minEndLength == 0) {
                this.unusedCounter = this.extraOffset - this.searchStart;
                this.mgFactor = 0.999F / (float) Math.max(this.unusedCounter, 1);
            } else {
                this.mgFactor = 0.0F;
            }
        } else {
            // 计算序列长度值
            this.sequenceLength = this.sequence.length();
            // SNP 坐标
            this.snpPosition = this.snp.getSNPLocation();
            // 获取最小探针长度
            this.minProbeLength = this.probeParams.getMinLength();
            // Example: SNP at 500, minProbeLength 20, minLength2 18 and maxProductLen 150 give a
            // last sense start of 499 + 2 − 10 − 18 = 473 and a first antisense start of 499 − 2 +
            // 10 = 507. leftMargin then becomes 507 + 18 − 150 = 375, and extraOffset becomes 473
            // + 150 − 18 = 605.
            this.extraLength = this.snpPosition - 1 + 2 - this.minProbeLength / 2 - this.minLength2;
            this.extraLength = Math.max(this.extraLength, 0);
            this.searchStart = this.snpPosition - 1 - 2 + this.minProbeLength / 2;
            this.searchStart = Math.min(this.searchStart, this.sequenceLength - this.minLength2 - 1);
            this.leftMargin = this.searchStart + this.minLength2 - this.maxProductLen;
            this.leftMargin = Math.max(this.leftMargin, 0);
            this.extraOffset = this.extraLength + this.maxProductLen - this.minLength2;
            this.extraOffset = Math.min(this.extraOffset, this.sequenceLength - this.minLength2 - 1);
            // 调整后的实际偏移量
            this.sequenceOffset = Math.max(0, this.leftMargin - 1);
            // 当前 SNP 坐标
            this.snpPosition = this.snp.getSNPLocation();
            // The window starts one base before leftMargin and never below 0. With the numbers
            // above, sequenceOffset is 374 and the bounds become window-local: snpIndex 125,
            // leftMargin 1, extraLength 99, searchStart 133 and extraOffset 231.
            this.snpIndex = this.snpPosition - 1 - this.sequenceOffset;
            this.leftMargin -= this.sequenceOffset;
            this.extraLength -= this.sequenceOffset;
            this.searchStart -= this.sequenceOffset;
            this.extraOffset -= this.sequenceOffset;
            // The window ends where a minimum-length primer at the last antisense start ends:
            // positions 374 to 374 + 231 + 18, giving 249 bases.
            this.sequenceText = this.sequence.substring(this.sequenceOffset, this.sequenceOffset + this.extraOffset + this.minLength2);
            // 更新当前长度
            this.sequenceLength = this.sequenceText.length();
            // These length failures set an annotation and return the current state unchanged.
            if (this.sequenceLength < 2 * this.minLength2) {
                this.setAnnotation(PrimerBundle.getValue("SEQ_LEN_SMALL1") + this.sequenceLength + PrimerBundle.getValue("SEQ_LEN_SMALL2"));
                return this.state;
            }

            if (this.sequenceLength < this.minProductLen) {
                this.setAnnotation(PrimerBundle.getValue("MIN_PDT_LEN"));
                return this.state;
            }

            // hairpinCount and runCount take the number of sense and antisense start positions,
            // inclusive, e.g. 1 + 99 − 1 = 99 and 1 + 231 − 133 = 99. dimerCount and mismatchCount
            // take the last start plus one.
            this.hairpinCount = 1 + this.extraLength - this.leftMargin;
            if (this.hairpinCount < 1) {
                this.setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_SENSE"));
                return this.state;
            }

            this.runCount = 1 + this.extraOffset - this.searchStart;
            if (this.runCount < 1) {
                this.setAnnotation(PrimerBundle.getValue("FAILED_LEN_CRITERIA_ANTI"));
                return this.state;
            }
            this.dimerCount = 1 + this.extraLength;
            this.mismatchCount = 1 + this.extraOffset;
        }

        if (this.sequenceLength < this.minProductLen) {
            this.setAnnotation(this.fretBundle.getValue("SMALL_AMP_LEN"));
            // Returns the state value from before the increment.
            return this.state++;
        }

        // 缩减最大扩增片段长度
        if (this.sequenceLength > this.minProductLen && this.maxProductLen > this.sequenceLength) {
            // maxProductLen is capped at the window length only when the window is longer than
            // minProductLen.
            this.maxProductLen = this.sequenceLength;
        }

        // 记录可用的区域边界
        this.rightWindowStart = this.searchStart;
        this.leftMin = this.leftMargin;
        this.leftMax = this.extraLength;
        this.rightMin = this.searchStart;
        this.rightMax = this.extraOffset;
        return this.state;
    }

    /**
     * 准备搜索所需的矩阵与列表
     */
    @Override
    protected void prepare() {
        super.prepare();
        // 获取最小探针长度等数据
        this.minProbeLength = this.probeParams.getMinLength();
        // 0.999 divided by half the maximum product minus minLength2 and half the minimum probe
        // length, using integer division. For example, 150/2 − (18 + 10) = 47 gives about 0.02126:
        // a centre distance of 47 still scores 0.998, but 48 scores about 1.04.
        this.lengthScale = 0.999F / (float) (this.maxProductLen / 2 - (this.minLength2 + this.minProbeLength / 2));
        // Indexed by window position and length index. overlapCandidates starts empty for each
        // search.
        this.dgMatrix = new float[this.sequenceLength][this.lengthRange];
        // 重叠的候选引物对
        this.overlapCandidates = new ArrayList();
    }

    /**
     * 检查是否满足扩增范围要求
     */
    protected boolean checkProductRange() {
        // 检查是否为正义探针模式
        if (this.probeParams.isOutputSenseProbe()) {
            // Sense-probe mode lets the last sense start leave 10 bases plus minLength2 before the
            // probe, and lets antisense starts begin 2 bases after the probe end. For example, a
            // probe from 60 to 120 with minLength2 18 gives extraLength 32 and searchStart 122
            // before clamping.
            this.extraLength = this.probeStart - 10 - this.minLength2;
            this.extraLength = Math.min(this.extraLength, this.leftMax);
            this.extraLength = Math.max(0, this.extraLength);
            // 右侧的起始位置
            this.searchStart = this.probeEnd + 1 + 1;
            this.searchStart = Math.max(this.searchStart, this.rightMin);
            this.searchStart = Math.min(this.searchStart, this.sequenceLength - this.minLength2);
            // The far ends follow from maxProductLen. leftMargin is the leftmost sense start that
            // can still reach the nearest antisense primer, and extraOffset is the furthest
            // antisense start reachable from extraLength.
            this.leftMargin = this.searchStart + this.minLength2 - this.maxProductLen;
            this.leftMargin = Math.max(this.leftMargin, this.leftMin);
            this.extraOffset = this.extraLength + this.maxProductLen - this.minLength2;
            this.extraOffset = Math.min(this.extraOffset, this.sequenceLength - this.minLength2 - 1);
            this.extraOffset = Math.min(this.extraOffset, this.rightMax);
        } else {
            // Antisense-probe mode swaps the gaps: 2 bases before the probe for sense primers and
            // 10 after it for antisense primers.
            this.extraLength = this.probeStart - 2 - this.minLength2;
            this.extraLength = Math.min(this.extraLength, this.leftMax);
            this.extraLength = Math.max(0, this.extraLength);
            // 右侧的起始位置
            this.searchStart = this.probeEnd + 10;
            this.searchStart = Math.max(this.searchStart, this.rightMin);
            this.searchStart = Math.min(this.searchStart, this.sequenceLength - this.minLength2 - 1);
            this.leftMargin = this.searchStart + this.minLength2 - this.maxProductLen;
            this.leftMargin = Math.max(this.leftMargin, this.leftMin);
            this.extraOffset = this.extraLength + this.maxProductLen - this.minLength2;
            this.extraOffset = Math.min(this.extraOffset, this.sequenceLength - this.minLength2 - 1);
            this.extraOffset = Math.min(this.extraOffset, this.rightMax);
        }

        // An empty range is widened to the single position at its lower bound instead of being
        // left inverted.
        if (this.leftMargin > this.extraLength) {
            this.extraLength = this.leftMargin;
        }

        if (this.searchStart > this.extraOffset) {
            this.extraOffset = this.searchStart;
        }

        // True when the span from the first sense start to the end of a minimum-length primer at
        // the last antisense start can hold minProductLen. For example, leftMargin 1, extraOffset
        // 231 and minLength2 18 give 249.
        return this.extraOffset + this.minLength2 + 1 - this.leftMargin >= this.minProductLen;
    }

    /**
     * 检查是否找到引物对，未找到时记录拒绝原因
     */
    @Override
    protected boolean isReady() {
        // baseOffset takes the number of kept pairs from findPairs, which also rebuilds
        // topCandidates within the current bounds.
        this.baseOffset = this.findPairs();
        if (this.baseOffset < 1) {
            StringBuffer result = new StringBuffer(" No primer pairs found:  ");
            // 各类被拒绝的引物对数量之和
            int totalRejects = this.tmMismatchRejects + this.prodLenRejects + this.highTaRejects + this.lowTaRejects + this.ambiguousRejects + this.crossDimerRejects + this.avoidedRegionCount;
            // These counters come from scanPairs; when their sum is 0, no annotation is written
            // here.
            if (totalRejects > 0) {
                result.append(integerFormat.format(totalRejects));
                result.append(" rejected (");
                if (this.prodLenRejects > 0) {
                    result.append("  ProdLen: ");
                    result.append(integerFormat.format(this.prodLenRejects));
                }

                if (this.tmMismatchRejects > 0) {
                    result.append("  TmMatch: ");
                    result.append(integerFormat.format(this.tmMismatchRejects));
                }

                if (this.ambiguousRejects > 0) {
                    result.append("  Ambiguous Bases: ");
                    result.append(integerFormat.format(this.ambiguousRejects));
                }

                if (this.highTaRejects > 0) {
                    result.append("  High TaOpt: ");
                    result.append(integerFormat.format(this.highTaRejects));
                }

                if (this.lowTaRejects > 0) {
                    result.append("  Low TaOpt: ");
                    result.append(integerFormat.format(this.lowTaRejects));
                }

                if (this.crossDimerRejects > 0) {
                    result.append("  Cross Dimer: ");
                    result.append(integerFormat.format(this.crossDimerRejects));
                }

                // avoidedRegionCount is printed with one decimal, unlike the other counts.
                if ((float) this.avoidedRegionCount > 0.0F) {
                    result.append("  Beacon Avoided Region: ");
                    result.append(oneDecimalFormat.format(this.avoidedRegionCount));
                }

                result.append(" )");
                this.setAnnotation(result.toString());
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * 为探针位点收集符合条件的引物对
     */
    protected void addCandidate(PrimerSite site) {
        long lTime = System.currentTimeMillis();
        int savedCount = this.selectedSites.size();
        PrimerSite currentSite = site;
        List pairs = new ArrayList();

        // Only the first baseOffset entries of topCandidates hold pairs.
        for (int index = 0; index < this.baseOffset; ++index) {
            PrimerCandidate candidate = this.topCandidates[index];
            // Site bounds are moved into window coordinates to match candidate positions. The end
            // adds minProbeLength because probe lengths, like primer lengths (senseLength +
            // minLength2), are stored above their minimum.
            int siteSenseStart = currentSite.firstStart - this.sequenceOffset;
            int siteSenseEnd = currentSite.secondStart + currentSite.secondLength + this.minProbeLength - this.sequenceOffset;
            int candAmpStart = candidate.senseStart + candidate.senseLength + this.minLength2;
            int candAmpEnd = candidate.antisenseStart;
            // 检查引物与探针之间的间距
            if (this.senseOrientation == 0) {
                // Sense orientation needs more than 10 bases between the sense primer end and the
                // probe start, and more than 1 between probe end and antisense start. For example,
                // a sense end of 50 with a probe start of 60 fails because 60 ≥ 60.
                if (candAmpStart + 10 >= siteSenseStart || siteSenseEnd + 1 >= candAmpEnd) {
                    ++this.spacingRejects;
                    continue;
                }
            } else if (candAmpStart + 1 >= siteSenseStart || siteSenseEnd + 10 >= candAmpEnd) {
                ++this.spacingRejects;
                continue;
            }

            // A penalty below 1 is added to the shared candidate's own score. A candidate kept for
            // several sites therefore carries the sum of their penalties into sortAndStore.
            float penalty = this.spacingPenalty(currentSite, candidate);
            if (penalty < 1.0F) {
                candidate.score += penalty;
                if (this.fitsFretWindow(currentSite, candidate)) {
                    boolean dimerFree = false;
                    if (this.senseOrientation == 0) {
                        dimerFree = this.senseDimerFree(candidate, currentSite);
                    } else {
                        dimerFree = this.antisenseDimerFree(candidate, currentSite);
                    }

                    if (dimerFree) {
                        pairs.add(candidate);
                    } else {
                        ++this.dimerRejects2;
                    }
                } else {
                    ++this.tmRejects;
                }
            } else {
                ++this.spacingRejects;
            }
        }

        // A site counts as selected only when at least one pair passed. Its group of up to 11 is
        // then stored and progress advances by binSize.
        if (pairs.size() > 0) {
            this.selectedSites.add(currentSite);
            if (!this.firstPass) {
                ++this.secondPassCount;
            }

            // 存入引物对
            this.sortAndStore(pairs);
            this.resultStore.updateCurrentValue(this.binSize);
        }

    }

    /**
     * 判断引物的 Tm 是否符合探针的 Tm 窗口
     */
    private boolean fitsFretWindow(PrimerSite site, PrimerCandidate candidate) {
        float tmSense = this.tmMatrix[candidate.senseStart][candidate.senseLength];
        float tmAnti = this.tmMatrix[candidate.antisenseStart][candidate.antisenseLength];
        // 得到最大最小值
        float tmLow = site.firstTm;
        float tmHigh = site.secondTm;
        // The window runs from the lower probe Tm minus the FRET offset and tolerance up to the
        // higher probe Tm minus the offset plus tolerance. With probe Tms 68 and 66, offset 5 and
        // tolerance 2, both primers must lie between 59 and 65.
        if (tmLow > tmHigh) {
            tmLow = site.secondTm;
            tmHigh = site.firstTm;
        }

        // 边界范围处理
        tmLow = tmLow - this.probeParams.getAddFRETProbeTm() - this.probeParams.getAddFRETProbeTmTol();
        tmHigh = tmHigh - this.probeParams.getAddFRETProbeTm() + this.probeParams.getAddFRETProbeTmTol();
        return tmSense >= tmLow && tmSense <= tmHigh && tmAnti >= tmLow && tmAnti <= tmHigh;
    }

    /**
     * 判断引物的 Tm 是否符合位点第一个探针的 Tm 窗口
     */
    private boolean fitsFretWindowAt(PrimerSite site, OligoRange location, PrimerCandidate primerCandidate) {
        float primerLowTm = this.tmMatrix[primerCandidate.senseStart][primerCandidate.senseLength];
        float primerHighTm = this.tmMatrix[primerCandidate.antisenseStart][primerCandidate.antisenseLength];
        // Only the first probe's Tm sets this window; with firstTm 68, offset 5 and tolerance 2,
        // both primer Tms must lie between 61 and 65.
        float siteTm = site.firstTm;
        // 边界处理
        float tmLow = siteTm - this.probeParams.getAddFRETProbeTm() - this.probeParams.getAddFRETProbeTmTol();
        float tmHigh = siteTm - this.probeParams.getAddFRETProbeTm() + this.probeParams.getAddFRETProbeTmTol();
        return primerLowTm >= tmLow && primerLowTm <= tmHigh && primerHighTm >= tmLow && primerHighTm <= tmHigh;
    }

    /**
     * 添加引物对序列
     */
    protected void addPairs(List list) {
        float tmMismatch = 0.0F;

        // 遍历集合来查询
        for (int index = 0; index < list.size(); ++index) {
            PrimerSite site = (PrimerSite) list.get(index);
            // locationList must have been set through findPrimerPairsWithLocations. If no range
            // matches, a fresh OligoRange from the no-argument constructor is used.
            OligoRange location = this.findLocationAt(site.firstStart, site.firstLength);
            int negMerSum = 0;
            // True when the first probe lies at or before the second. It decides which probe ends
            // bound the site and which probe centre distancePenalty measures to.
            boolean isAnti = site.firstStart <= site.secondStart;
            // 收集引物候选
            List candidates = new ArrayList();

            for (int cIndex = 0; cIndex < this.baseOffset; ++cIndex) {
                PrimerCandidate candidate = this.topCandidates[cIndex];
                // 查找起始和结束
                int siteSenseStart;
                int siteSenseEnd;
                if (isAnti) {
                    siteSenseStart = site.firstStart - this.sequenceOffset;
                    siteSenseEnd = site.secondStart + site.secondLength + this.minProbeLength - this.sequenceOffset;
                } else {
                    siteSenseStart = site.secondStart - this.sequenceOffset;
                    siteSenseEnd = site.firstStart + site.firstLength + this.minProbeLength - this.sequenceOffset;
                }

                int candAmpStart = candidate.senseStart + candidate.senseLength + this.minLength2;
                int candAmpEnd = candidate.antisenseStart;
                // The gap rule here reads isOutputSenseProbe directly, the same flag that sets
                // senseOrientation 0 in the constructors.
                if (this.probeParams.isOutputSenseProbe()) {
                    if (candAmpStart + 10 >= siteSenseStart || siteSenseEnd + 1 >= candAmpEnd) {
                        ++this.spacingRejects;
                        continue;
                    }
                } else if (candAmpStart + 1 >= siteSenseStart || siteSenseEnd + 10 >= candAmpEnd) {
                    ++this.spacingRejects;
                    continue;
                }

                tmMismatch = this.distancePenalty(site, candidate, isAnti);
                if (tmMismatch < 1.0F) {
                    // Accepted pairs are copied, so the shared topCandidates entries keep their
                    // scores across sites. newScore already contains the candidate's score and is
                    // added to the copy's score.
                    float newScore = candidate.score + tmMismatch;
                    if (this.fitsFretWindowAt(site, location, candidate)) {
                        // 检查二聚体是否存在
                        boolean pairFree = false;
                        // The pair must also stay dimer-free against the matched probe range while
                        // the SNP variant base is in place.
                        if (this.senseOrientation == 0) {
                            pairFree = this.senseDimerFree(candidate, site);
                            if (pairFree) {
                                pairFree = this.senseDimerFreeAt(candidate, location);
                            }
                        } else {
                            pairFree = this.antisenseDimerFree(candidate, site);
                            if (pairFree) {
                                pairFree = this.antisenseDimerFreeAt(candidate, location);
                            }
                        }

                        if (pairFree) {
                            // 存储结果
                            PrimerCandidate match = new PrimerCandidate(candidate);
                            match.score += newScore;
                            candidates.add(match);
                        } else {
                            ++this.dimerRejects2;
                        }
                    } else {
                        ++this.tmRejects;
                    }
                } else {
                    ++this.spacingRejects;
                }
            }

            if (candidates.size() > 0) {
                this.selectedSites.add(site);
                this.sortAndStore(candidates);
                this.resultStore.updateCurrentValue(this.binSize);
                // Stops after alternateOligoCount + 1 sites have pairs, e.g. 2 alternates stop
                // after the third site.
                if (this.selectedSites.size() > this.probeParams.getAlternateOligoCount()) {
                    break;
                }
            }
        }
    }

    /**
     * 按得分排序，并保存前 11 个引物对
     */
    protected void sortAndStore(List list) {
        // lastIndex is where this group starts in candidates. For example, with 22 stored and 15
        // offered, the best 11 are appended and the group holds indexes 22 to 32.
        int lastIndex = this.candidates.size();
        Collections.sort(list, new CandidateScoreComparator(this));
        List group = new ArrayList();

        for (int cIndex = 0; cIndex < Math.min(list.size(), 11); ++cIndex) {
            this.candidates.add(list.get(cIndex));
            group.add(new Integer(cIndex + lastIndex));
        }

        this.groupedCandidates.add(group);
    }

    /**
     * Returns 99.9 when the product centre lies on the wrong side of the probe centre for the
     * orientation, else (lengthScale × distance)². For example, distance 20 with lengthScale
     * 0.02126 gives about 0.181.
     */
    private float spacingPenalty(PrimerSite site, PrimerCandidate candidate) {
        // The product centre is moved back to full-sequence coordinates, because site positions
        // are not window-local.
        int productCenter = this.sequenceOffset + candidate.senseStart + candidate.getProductLength() / 2 + 1;
        int distance;
        float scaledDistance;
        if (this.senseOrientation == 0) {
            distance = site.firstStart + (site.firstLength + this.minProbeLength) / 2 + 1 - productCenter;
            if (distance < 0) {
                return 99.9F;
            }
        } else {
            // For an odd total length the remainder moves the second probe's centre one base
            // right; sense mode adds 1 instead.
            int remainder = (site.secondLength + this.minProbeLength) % 2;
            distance = productCenter - (site.secondStart + (site.secondLength + this.minProbeLength) / 2 + remainder);
            if (distance < 0) {
                return 99.9F;
            }
        }

        scaledDistance = this.lengthScale * (float) distance;
        return scaledDistance * scaledDistance;
    }

    /**
     * Same squared, scaled distance as spacingPenalty, but isAnti picks the probe. With the first
     * probe upstream, the second probe's centre is measured from the product centre; otherwise the
     * product centre is measured from the first probe's centre. A negative distance gives 99.9.
     */
    private float distancePenalty(PrimerSite site, PrimerCandidate candidate, boolean isAnti) {
        int overlapEnd = this.sequenceOffset + candidate.senseStart + candidate.getProductLength() / 2 + 1;
        int distance;
        float scaledDistance;
        if (isAnti) {
            distance = site.secondStart + (site.secondLength + this.minProbeLength) / 2 + 1 - overlapEnd;
            if (distance < 0) {
                return 99.9F;
            }
        } else {
            distance = overlapEnd - (site.firstStart + (site.firstLength + this.minProbeLength) / 2 + 1);
            if (distance < 0) {
                return 99.9F;
            }
        }

        scaledDistance = this.lengthScale * (float) distance;
        return scaledDistance * scaledDistance;
    }

    /**
     * Tests the sense and antisense primers against both probes, each extended to full length with
     * minLength2 and minProbeLength. All four pairings need both returned energies at or above
     * maxDG. Here the sense primer uses findBestPairingAlt and the antisense primer
     * findBestPairing.
     */
    private boolean senseDimerFree(PrimerCandidate candidate, PrimerSite site) {
        boolean dimerFree = false;
        float[] result = this.findBestPairingAlt(candidate.senseStart, candidate.senseLength + this.minLength2, site.firstStart - this.sequenceOffset, site.firstLength + this.minProbeLength);
        float[] senseAntiDimer = this.findBestPairing(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, site.firstStart - this.sequenceOffset, site.firstLength + this.minProbeLength);
        float[] probe = this.findBestPairingAlt(candidate.senseStart, candidate.senseLength + this.minLength2, site.secondStart - this.sequenceOffset, site.secondLength + this.minProbeLength);
        float[] antiSenseDimer = this.findBestPairing(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, site.secondStart - this.sequenceOffset, site.secondLength + this.minProbeLength);
        // 判断二聚体的能量，满足时返回
        if (Math.min(result[0], result[1]) >= this.maxDG && Math.min(senseAntiDimer[0], senseAntiDimer[1]) >= this.maxDG && Math.min(probe[0], probe[1]) >= this.maxDG && Math.min(antiSenseDimer[0], antiSenseDimer[1]) >= this.maxDG) {
            dimerFree = true;
        }

        return dimerFree;
    }

    /**
     * Mirror of senseDimerFree for antisense probes: the sense primer uses findBestPairing and the
     * antisense primer findBestPairingAlt, against both probes.
     */
    private boolean antisenseDimerFree(PrimerCandidate candidate, PrimerSite site) {
        boolean dimerFree = false;
        float[] senseFirst = this.findBestPairing(candidate.senseStart, candidate.senseLength + this.minLength2, site.firstStart - this.sequenceOffset, site.firstLength + this.minProbeLength);
        float[] antiFirst = this.findBestPairingAlt(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, site.firstStart - this.sequenceOffset, site.firstLength + this.minProbeLength);
        float[] senseSecond = this.findBestPairing(candidate.senseStart, candidate.senseLength + this.minLength2, site.secondStart - this.sequenceOffset, site.secondLength + this.minProbeLength);
        float[] antiSecond = this.findBestPairingAlt(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, site.secondStart - this.sequenceOffset, site.secondLength + this.minProbeLength);
        // 检查二聚体能量
        if (Math.min(senseFirst[0], senseFirst[1]) >= this.maxDG && Math.min(antiFirst[0], antiFirst[1]) >= this.maxDG && Math.min(senseSecond[0], senseSecond[1]) >= this.maxDG && Math.min(antiSecond[0], antiSecond[1]) >= this.maxDG) {
            dimerFree = true;
        }

        return dimerFree;
    }

    /**
     * Checks both primers against a single probe range while the SNP slot of baseIndex holds the
     * variant's code. The saved code is written back before returning, so later checks see the
     * reference base again.
     */
    private boolean senseDimerFreeAt(PrimerCandidate candidate, OligoRange range) {
        // 临时把 SNP 位置替换为变异碱基，检查后恢复
        int savedBase = this.baseIndex[this.snpIndex];
        // Only the first character of the variant's base string is encoded.
        this.baseIndex[this.snpIndex] = GeneralUtility.baseToCode(this.snp.getBase().charAt(0));
        boolean dimerFree = false;
        float result[] = this.findBestPairingAlt(candidate.senseStart, candidate.senseLength + this.minLength2, range.start - this.sequenceOffset, range.length + this.minProbeLength);
        float secondary[] = this.findBestPairing(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, range.start - this.sequenceOffset, range.length + this.minProbeLength);
        // 检查二聚体的稳定性
        if (Math.min(result[0], result[1]) >= this.maxDG && Math.min(secondary[0], secondary[1]) >= this.maxDG) {
            dimerFree = true;
        }

        this.baseIndex[this.snpIndex] = savedBase;
        return dimerFree;
    }

    /**
     * Antisense-orientation form of senseDimerFreeAt, with the same swap and restore of the SNP
     * base code.
     */
    private boolean antisenseDimerFreeAt(PrimerCandidate candidate, OligoRange range) {
        // 临时把 SNP 位置替换为变异碱基，检查后恢复
        int savedBase = this.baseIndex[this.snpIndex];
        this.baseIndex[this.snpIndex] = GeneralUtility.baseToCode(this.snp.getBase().charAt(0));
        boolean dimerFree = false;
        float result[] = this.findBestPairing(candidate.senseStart, candidate.senseLength + this.minLength2, range.start - this.sequenceOffset, range.length + this.minProbeLength);
        float secondary[] = this.findBestPairingAlt(candidate.antisenseStart, this.minLength2 + candidate.antisenseLength, range.start - this.sequenceOffset, range.length + this.minProbeLength);
        // 检查稳定性
        if (Math.min(result[0], result[1]) >= this.maxDG && Math.min(secondary[0], secondary[1]) >= this.maxDG) {
            dimerFree = true;
        }

        this.baseIndex[this.snpIndex] = savedBase;
        return dimerFree;
    }

    /**
     * 统计候选引物数量，建立正义与反义引物的排名表后搜索引物对
     */
    @Override
    protected int findPairs() {
        // Counts sense entries in energyMatrixC below tmLow, only to size the ranking table. An
        // exception on a position is printed, and that position's remaining count is lost.
        int senseCount = 0;
        for (int position = this.leftMargin; position <= this.extraLength; ++position) {
            try {
                for (int length = 0; length < this.lengthRange; ++length) {
                    if (this.energyMatrixC[position][length] < this.tmLow) {
                        ++senseCount;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The table holds min(count, 30 × floor(√(1 + count / lengthRange))) usable slots plus one
        // spare. For example, 400 entries and 10 lengths give 30 × 6 = 180. Every slot starts at
        // 99.9 as an empty marker.
        int bucketFactor = 30;
        int senseBucketCount = Math.min(senseCount, bucketFactor * (int) Math.sqrt(1 + senseCount / this.lengthRange));
        this.senseBuckets = new ScoredPosition[senseBucketCount + 1];
        for (int index = 0; index <= senseBucketCount; ++index) {
            this.senseBuckets[index] = new ScoredPosition(99.9F);
        }

        // If no sense primer is ranked, the search for these bounds ends with an annotation and a
        // raised state.
        int senseFound = this.rankSensePrimers();
        if (senseFound == 0) {
            this.setAnnotation(this.formatNoPrimersMessage(PrimerBundle.getValue("SENSE_PRIMERS")));
            ++this.state;
            return 0;
        }

        int antisenseCount = 0;
        for (int position = this.searchStart; position <= this.extraOffset; ++position) {
            for (int length = 0; length < this.lengthRange; ++length) {
                if (this.energyMatrixD[position][length] < this.tmHigh) {
                    ++antisenseCount;
                }
            }
        }

        int antisenseBucketCount = Math.min(antisenseCount, bucketFactor * (int) Math.sqrt(1 + antisenseCount / this.lengthRange));
        this.antisenseBuckets = new ScoredPosition[antisenseBucketCount + 1];
        for (int index = 0; index <= antisenseBucketCount; ++index) {
            this.antisenseBuckets[index] = new ScoredPosition(99.9F);
        }

        int antisenseFound = this.rankAntisensePrimers();
        if (antisenseFound == 0) {
            this.setAnnotation(this.formatNoPrimersMessage(PrimerBundle.getValue("ANTISENSE_PRIMERS")));
            ++this.state;
            return 0;
        }

        // tempOffset is the number of possible sense and antisense combinations; selectPrimerPairs
        // later caps it at 100.
        this.tempOffset = senseFound * antisenseFound;
        return this.selectPrimerPairs();
    }

    /**
     * 按得分把正义引物插入有序的排名表
     */
    @Override
    protected int rankSensePrimers() {
        // Inserts into an ascending table whose last slot only receives the entry pushed out. For
        // example, inserting 2.0 into 1.2, 3.0, 99.9 gives 1.2, 2.0, 3.0, with 99.9 moved to the
        // spare slot. found counts insertions, capped at the usable slots.
        int maxBucket = this.senseBuckets.length - 1;
        int found = 0;
        ScoredPosition carry = new ScoredPosition();
        ScoredPosition swap = new ScoredPosition();
        for (int position = this.leftMargin; position <= this.extraLength; ++position) {
            for (int length = 0; length < this.lengthRange; ++length) {
                float energy = this.energyMatrixC[position][length];
                if (energy < this.tmLow) {
                    boolean isInserted = false;
                    for (int slot = 0; slot < maxBucket; ++slot) {
                        // After the insertion, every later slot up to the spare shifts down one
                        // place through carry and swap.
                        if (!isInserted && energy < this.senseBuckets[slot].score) {
                            isInserted = true;
                            ++found;
                            carry.copyFrom(this.senseBuckets[slot]);
                            this.senseBuckets[slot].set(position, length, energy);
                        }

                        if (isInserted) {
                            // 其余条目依次后移
                            swap.copyFrom(this.senseBuckets[slot + 1]);
                            this.senseBuckets[slot + 1].copyFrom(carry);
                            carry.copyFrom(swap);
                        }
                    }
                }

                found = Math.min(found, maxBucket);
            }
        }

        return found;
    }

    /**
     * 按得分把反义引物插入有序的排名表
     */
    @Override
    protected int rankAntisensePrimers() {
        // Same insertion as rankSensePrimers, over the antisense range, using energyMatrixD and
        // the tmHigh cutoff.
        ScoredPosition carry = new ScoredPosition();
        ScoredPosition swap = new ScoredPosition();
        int maxBucket = this.antisenseBuckets.length - 1;
        int found = 0;
        for (int position = this.searchStart; position <= this.extraOffset; ++position) {
            for (int length = 0; length < this.lengthRange; ++length) {
                float energy = this.energyMatrixD[position][length];
                if (energy < this.tmHigh) {
                    boolean isInserted = false;
                    for (int slot = 0; slot < maxBucket; ++slot) {
                        if (!isInserted && energy < this.antisenseBuckets[slot].score) {
                            isInserted = true;
                            ++found;
                            carry.copyFrom(this.antisenseBuckets[slot]);
                            this.antisenseBuckets[slot].set(position, length, energy);
                        }

                        if (isInserted) {
                            // 其余条目依次后移
                            swap.copyFrom(this.antisenseBuckets[slot + 1]);
                            this.antisenseBuckets[slot + 1].copyFrom(carry);
                            carry.copyFrom(swap);
                        }
                    }
                }

                found = Math.min(found, maxBucket);
            }
        }

        return found;
    }

    /**
     * 最多保留 100 个引物对并开始搜索
     */
    @Override
    protected int selectPrimerPairs() {
        // maxScore restarts at 4 for every findPairs run; scanPairs raises it before using it as
        // the pruning ceiling.
        this.maxScore = 4.0F;
        // Caps the kept pairs at 100, e.g. 180 × 150 possible combinations still keep only 100.
        this.tempOffset = Math.min(this.tempOffset, 100);
        this.scanPairs();
        return this.baseOffset;
    }

    /**
     * 生成引物对结果列表
     */
    @Override
    public List buildCandidates() {
        // Each call raises maxScore by 1 and sequenceOffset by windowShift, so a repeated call
        // shifts positions and percentages again.
        this.maxScore += 1.0F;
        // 加上偏移量
        this.sequenceOffset += this.windowShift;
        // Restores the antisense bound that checkProductRange changed for each site.
        this.searchStart = this.rightWindowStart;
        int count = this.candidates.size();
        this.primerPairs = new ArrayList(count);
        int pairIndex = 0;
        float matchScore = 0.0F;

        // A ParseException skips that candidate after pairIndex was already advanced, which leaves
        // a gap in the pair numbers.
        for (int i = 0; i < count; ++i) {
            try {
                PrimerCandidate candidate = (PrimerCandidate) this.candidates.get(i);
                PrimerPair primerPair = new PrimerPair();
                primerPair.setPairNumber(pairIndex++);
                int siteSenseStart = candidate.senseStart;
                int siteSenseLength = candidate.senseLength;
                int siteAntiStart = candidate.antisenseStart;
                int siteAntiLength = candidate.antisenseLength;
                this.fillRecord(siteSenseStart, siteSenseLength, primerPair.getSensePrimer());
                this.fillRecordReverse(siteAntiStart, siteAntiLength, primerPair.getAntisensePrimer());
                primerPair.setProductLength(candidate.getProductLength());
                primerPair.setScore(candidate.score);
                // The percentage is 100 × (1 − √(score / maxScore)), e.g. score 1 and maxScore 9
                // give 66.7. It is stored through setProductTm and labelled by identityLabel.
                matchScore = (float) ((double) 100.0F * ((double) 1.0F - Math.sqrt((double) (candidate.score / this.maxScore))));
                // Formatting and then parsing rounds each value to one decimal.
                primerPair.setProductTm(oneDecimalFormat.parse(oneDecimalFormat.format(matchScore)).floatValue());
                primerPair.setProbeSeq(GeneralUtility.identityLabel(primerPair.getProductTm()));
                primerPair.setDimerDg(oneDecimalFormat.parse(oneDecimalFormat.format(candidate.dimerDg)).floatValue());
                // Covers the product from the sense start to the last base of the antisense
                // primer.
                matchScore = this.computeBasicTm(siteSenseStart, siteAntiStart + this.minLength2 + siteAntiLength - 1);
                primerPair.setProductTa(oneDecimalFormat.parse(oneDecimalFormat.format(matchScore)).floatValue());
                this.copyPairFields(primerPair, candidate);
                primerPair.setTmDiff((float) candidate.tmDiff);
                this.primerPairs.add(primerPair);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return this.primerPairs;
    }

    /**
     * 写入数据，并记录 3' 末端 5 个碱基的能量
     */
    @Override
    protected void fillRecord(int start, int length, OligoCandidate target) {
        super.fillRecord(start, length, target);
        // The five bases ending at the primer's last position give the end energy. For example,
        // start 40 with length index 2 and minLength2 18 covers positions 55 to 59.
        int ampliconEnd = this.minLength2 + length;
        float threeEndDelta = 0.0F;

        // target must be a PrimerStats; otherwise the trace is printed and no end energy is set.
        try {
            PrimerStats stats = (PrimerStats) target;
            threeEndDelta = this.computeDuplexEnergy(start + ampliconEnd - 5, start + ampliconEnd - 1);
            stats.setEndDg3(oneDecimalFormat.parse(oneDecimalFormat.format(threeEndDelta)).floatValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * 获取候选者的列表
     */
    public List getCandidates() {
        // Returns the selected probe sites, which are sorted once initParameters has run after a
        // second pass.
        return this.selectedSites;
    }

    /**
     * 获取分组后的结果
     */
    public List getResultGroups() {
        // Null until collectPairs has finished with at least one group.
        return this.resultGroups;
    }

    /**
     * 获取搜索的摘要信息
     */
    public String getRejectionSummary() {
        // Example: 3 dimer and 5 spacing rejects end the text with "8 rejected (Cross Dimer 3,
        // Primer/probe spacing: 5)". The trailing comma and space are replaced by the closing
        // bracket.
        int rejectCount = this.dimerRejects2 + this.tmRejects + this.spacingRejects;
        if (rejectCount > 0) {
            StringBuffer summary = new StringBuffer(this.fretBundle.getValue("NO_FRET_OPT_PPAIR_FOUND") + rejectCount + " rejected (");
            if (this.dimerRejects2 > 0) {
                summary.append("Cross Dimer " + this.dimerRejects2 + ", ");
            }

            if (this.tmRejects > 0) {
                summary.append("Tm " + this.tmRejects + ", ");
            }

            if (this.spacingRejects > 0) {
                summary.append("Primer/probe spacing: " + this.spacingRejects + ", ");
            }

            summary.replace(summary.length() - 2, summary.length(), ")");
            return summary.toString();
        } else {
            return this.getDefaultRejectionSummary();
        }
    }

    /**
     * 枚举正义/反义引物组合，按得分保留最好的引物对
     */
    protected int scanPairs() {
        // overlapCandidates is recreated here, so after a run only that run's overlaps remain.
        int count = 0;
        this.overlapCandidates = new ArrayList();
        PrimerCandidate.setMinPrimerLength(this.minLength2);
        // One slot beyond tempOffset takes the pair pushed off the end during insertion; every
        // slot starts at 99.9.
        this.topCandidates = new PrimerCandidate[this.tempOffset + 1];

        for (int i = 0; i <= this.tempOffset; ++i) {
            this.topCandidates[i] = new PrimerCandidate(99.9F);
        }

        // 初始化中间结果
        PrimerCandidate holder = new PrimerCandidate();
        PrimerCandidate tmpCand = new PrimerCandidate();
        PrimerCandidate baseCand = new PrimerCandidate();
        float baseScore[] = new float[]{0.0F, 0.0F};
        // Without Tm optimisation, the tmLow and tmHigh fields drop by 1 and maxScore gains 1.
        // These fields change in place every time scanPairs runs.
        if (!this.optimizeTm) {
            this.tmLow -= 1.0F;
            this.tmHigh -= 1.0F;
            this.maxScore += 1.0F;
        }

        // The ceiling becomes 4 plus both cutoffs, e.g. tmLow 3 and tmHigh 3 give 10 with
        // optimizeTm set.
        this.maxScore += this.tmLow + this.tmHigh;
        // A Tm difference equal to maxTmMismatch scores 0.998. With maxTmMismatch 2, a difference
        // of 1.5 scores 0.561 and 2.01 exceeds 1 and is rejected.
        float maxDiffInv = 0.999F / this.primerParams.getMaxTmMismatch();
        int maxAmpliconN = this.primerParams.getMaxAmpliconN();
        this.baseOffset = 0;
        // The spare last slot of each ranking table is left out.
        int nSenseMax = this.senseBuckets.length - 1;
        int nAntisenseMax = this.antisenseBuckets.length - 1;
        int stateCount = 0;

        for (int sIndex = 0; sIndex < nSenseMax && this.resultStore.isRunning(); ++sIndex) {
            int senseStart = this.senseBuckets[sIndex].startIndex;
            int senseEnd = this.senseBuckets[sIndex].endIndex;
            for (int aIndex = 0; aIndex < nAntisenseMax; ++aIndex) {
                int antiStart = this.antisenseBuckets[aIndex].startIndex;
                // At least one base must separate the sense primer's last base (senseStart +
                // senseEnd + minLength2 − 1) from antiStart. For example, a sense primer covering
                // 10 to 29 needs antiStart ≥ 31.
                int antiEnd = this.antisenseBuckets[aIndex].endIndex;
                // 正义引物必须位于反义引物之前
                if (senseStart + senseEnd + this.minLength2 + 1 > antiStart) {
                    continue;
                }

                // 得分不低于当前最差保留结果时即可舍弃
                float currMaxScore = Math.min(this.maxScore, this.topCandidates[this.tempOffset - 1].score);
                float energySum = this.energyMatrixC[senseStart][senseEnd] + this.energyMatrixD[antiStart][antiEnd];
                // The Tm mismatch is scored as a squared, scaled difference; above 1 it is counted
                // as a Tm rejection. The later limits use the same squared scale.
                float tmDiff = maxDiffInv * (this.tmMatrix[senseStart][senseEnd] - this.tmMatrix[antiStart][antiEnd]);
                float tmScore = tmDiff * tmDiff;
                float partialSum = energySum + tmScore;
                // 不符合 Tm 要求时排除
                if (tmScore > 1.0F) {
                    ++this.tmMismatchRejects;
                    continue;
                }

                if (partialSum >= currMaxScore) {
                    continue;
                }

                // The template score covers the whole product span; 1 or more is counted in
                // dimerRejects.
                float bufferScore = this.templateScorer.scoreRange(senseStart, antiStart + this.minLength2 + antiEnd);
                float finalScore = partialSum + bufferScore;
                if (bufferScore >= 1.0F) {
                    ++this.dimerRejects;
                    continue;
                }

                if (finalScore >= currMaxScore) {
                    continue;
                }

                // 引物对实际需要的长度
                int pairSpan = antiStart + this.minLength2 + antiEnd - senseStart;
                // pairSpan is the product length from the sense start to the antisense primer's
                // end, e.g. senseStart 10, antiStart 120, antiEnd 2 and minLength2 18 give 130.
                // Lengths outside minProductLen to maxProductLen are counted in prodLenRejects.
                float regionPenalty = this.avoidedRegionPenalty(pairSpan);
                finalScore += regionPenalty;
                if (regionPenalty > 1.0F) {
                    ++this.avoidedRegionCount;
                    continue;
                }

                if (finalScore >= currMaxScore) {
                    continue;
                }

                // 检查扩增片段长度是否在允许范围内
                if (pairSpan >= this.minProductLen && pairSpan <= this.maxProductLen) {
                    // Ambiguous bases between the primers cost (0.999 × n / maxAmpliconN)², e.g. 3
                    // of an allowed 5 give about 0.359. More than the maximum gives 99.9.
                    int ambigCount = this.countAmbiguousInRange(senseStart + senseEnd, antiStart - 1);
                    float nDivScore;
                    if (ambigCount <= 0) {
                        nDivScore = 0.0F;
                    } else if (ambigCount > maxAmpliconN) {
                        nDivScore = 99.9F;
                    } else {
                        nDivScore = 0.999F * (float) ambigCount / (float) maxAmpliconN;
                        nDivScore *= nDivScore;
                    }

                    finalScore += nDivScore;
                    if (nDivScore > 1.0F) {
                        ++this.ambiguousRejects;
                        continue;
                    }

                    if (finalScore >= currMaxScore) {
                        continue;
                    }

                    float ampInfo = this.computeBasicTm(senseStart, senseStart + pairSpan - 1);
                    float minAmpliconTm = Math.min(this.tmMatrix[senseStart][senseEnd], this.tmMatrix[antiStart][antiEnd]);
                    float taValue = this.computeOptimalTa(minAmpliconTm, ampInfo);
                    float taPenalty = 0.0F;
                    // The annealing penalty applies only without Tm optimisation. High and low
                    // cases are counted by sign before squaring.
                    if (!this.optimizeTm) {
                        taPenalty = this.scoreLimitB * (taValue - this.idealTa);
                        if (taPenalty >= 1.0F) {
                            ++this.highTaRejects;
                        }

                        if (taPenalty <= -1.0F) {
                            ++this.lowTaRejects;
                        }

                        taPenalty *= taPenalty;
                    }

                    finalScore += taPenalty;
                    if (taPenalty >= 1.0F || finalScore >= currMaxScore) {
                        continue;
                    }

                    // Cross-dimer energies from the pairing search are scaled by tmFactor and
                    // saltFactor, squared and added; either one above 1 rejects the pair.
                    float[] pairScore = this.findBestPairing(senseStart, this.minLength2 + senseEnd, antiStart, this.minLength2 + antiEnd);
                    float bestPairValue = this.tmFactor * pairScore[0];
                    bestPairValue *= bestPairValue;
                    float bestValue = this.saltFactor * pairScore[1];
                    bestValue *= bestValue;
                    finalScore += bestPairValue;
                    finalScore += bestValue;
                    if (!(bestPairValue > 1.0F) && !(bestValue > 1.0F)) {
                        if (finalScore >= currMaxScore) {
                            continue;
                        }

                        holder.set(senseStart, senseEnd, antiStart, antiEnd, finalScore, ambigCount, taValue, pairScore[0], pairScore[1], this.bestMatchLength, this.bestMatchOffset);
                        boolean isInserted = false;
                        // With a single slot, the table keeps only the best pair seen.
                        if (this.tempOffset == 1) {
                            if (holder.score < this.topCandidates[0].score) {
                                this.topCandidates[0].copyFrom(holder);
                                this.baseOffset = 1;
                            }
                        } else {
                            // Insertion walks at most baseOffset + 1 slots. A lower score takes
                            // the slot and pushes later entries down. A pair that is not better
                            // but overlaps a kept pair goes to overlapCandidates instead.
                            for (int tempCount = 0; tempCount < this.tempOffset && tempCount < this.baseOffset + 1; ++tempCount) {
                                if (!isInserted) {
                                    if (holder.score < this.topCandidates[tempCount].score) {
                                        isInserted = true;
                                        ++this.baseOffset;
                                        tmpCand.copyFrom(this.topCandidates[tempCount]);
                                        this.topCandidates[tempCount].copyFrom(holder);
                                    } else if (holder.overlaps(this.topCandidates[tempCount])) {
                                        this.overlapCandidates.add(new PrimerCandidate(holder));
                                        break;
                                    }
                                }

                                if (isInserted) {
                                    // If the new pair overlaps the entry it displaced, the
                                    // displaced entry is dropped rather than shifted. The count
                                    // returns to its earlier value, and the new pair is also
                                    // recorded as an overlap.
                                    if (holder.overlaps(tmpCand)) {
                                        --this.baseOffset;
                                        this.overlapCandidates.add(new PrimerCandidate(holder));
                                        break;
                                    }

                                    // 其余条目依次后移
                                    baseCand.copyFrom(this.topCandidates[tempCount + 1]);
                                    this.topCandidates[tempCount + 1].copyFrom(tmpCand);
                                    tmpCand.copyFrom(baseCand);
                                }
                            }
                        }

                        // baseOffset is capped at the usable slot count.
                        if (this.baseOffset > this.tempOffset) {
                            this.baseOffset = this.tempOffset;
                        }
                    } else {
                        ++this.crossDimerRejects;
                    }
                } else {
                    ++this.prodLenRejects;
                }
            }
        }

        return this.baseOffset;
    }

    /**
     * 复制引物对的 Tm 与能量数据
     */
    protected void copyPairFields(PrimerPair pair, PrimerCandidate candidate) throws ParseException {
        // Tms are rounded to one decimal; the dimer values are copied unrounded.
        pair.setAntisenseTm(oneDecimalFormat.parse(oneDecimalFormat.format(candidate.antisenseTm)).floatValue());
        pair.setSenseTm(oneDecimalFormat.parse(oneDecimalFormat.format(candidate.senseTm)).floatValue());
        pair.setHairpinDg(candidate.hairpinDg);
        pair.setCrossDimerDg(candidate.crossDimerDg);
    }

    /**
     * 按位点排序后的顺序整理结果分组
     */
    private void initParameters() {
        // Groups are reordered only after a deferred pass, when sites were accepted out of list
        // order. Each group follows its site to the site's sorted position: sites B then A, with A
        // sorting first, give groups for A then B.
        if (!this.firstPass) {
            long tStart = System.currentTimeMillis();
            // The copy keeps acceptance order, which matches groupedCandidates, before
            // selectedSites is sorted in place.
            List selectedSites = new ArrayList();
            selectedSites.addAll(this.selectedSites);
            this.resultGroups = new ArrayList(this.groupedCandidates);
            Collections.sort(this.selectedSites);

            for (int index = 0; index < selectedSites.size(); ++index) {
                PrimerSite site = (PrimerSite) selectedSites.get(index);
                // indexOf relies on PrimerSite equality to find the sorted position.
                int sIndex = this.selectedSites.indexOf(site);
                this.resultGroups.set(sIndex, this.groupedCandidates.get(index));
            }

            long tSpent = System.currentTimeMillis() - tStart;
        } else {
            // 默认为当前的结果
            this.resultGroups = this.groupedCandidates;
        }

    }

    /**
     * 判断是否与已选中的位点重叠，重叠时推迟处理
     */
    private boolean overlapsChosen(PrimerSite site) {
        // Adds an overlapping site to deferredList as a side effect. collectPairs calls it only
        // while firstPass is true, so deferred sites are not deferred again.
        boolean overlap = false;
        if (!this.selectedSites.isEmpty()) {
            for (int index = 0; index < this.selectedSites.size(); ++index) {
                PrimerSite selectedSite = (PrimerSite) this.selectedSites.get(index);
                if (selectedSite.overlaps(site)) {
                    this.deferredList.add(site);
                    return true;
                }
            }
        }

        return overlap;
    }

    /**
     * 根据起点和长度查找位置数据
     */
    private OligoRange findLocationAt(int start, int len) {
        // Linear search for an exact match on start and length.
        for (int index = 0; index < this.locationList.size(); ++index) {
            OligoRange location = (OligoRange) this.locationList.get(index);
            if (location.start == start && location.length == len) {
                return location;
            }
        }

        // 未找到时返回空的位置
        return new OligoRange();
    }

    /**
     * 计算正义引物的得分
     */
    @Override
    protected float computeDeltaG(int start, int len) {
        // Scores one sense primer by window start and length index. Each check either returns 99.9
        // with a reason counter raised, or adds a penalty below 1 to the sum. An exception prints
        // the trace and returns 100.
        this.taLow = 0.0F;
        if (this.initCount == 0) {
            ++this.initCount;
        }

        float taUB = 0.0F;
        float baseTm = 0.0F;
        float result = 99.9F;

        try {
            // The primer must end inside the window.
            if (start + this.minLength2 + len > this.sequenceLength) {
                return result;
            }

            // Without Tm optimisation, a reference Tm is taken from the primer start: to the
            // window end for location 6, otherwise over at most midProductLen bases.
            // computeOptimalTa uses it below.
            if (!this.optimizeTm) {
                if (this.minEndLength == 6) {
                    baseTm = this.computeBasicTm(start, this.sequenceLength - 1);
                } else {
                    int tmSpan = Math.min(this.midProductLen, this.sequenceLength - start);
                    baseTm = this.computeSequenceTm(this.sequenceText.substring(start, start + tmSpan));
                }
            }

            if (this.thermoModel.isExcluded(start, len)) {
                return result;
            }

            if (this.ambiguousMask[start][len]) {
                ++this.ambiguousBaseCount;
                return result;
            }

            int ampliconLen = this.minLength2 + len;
            // Locations 6 and 1 penalise sense starts by position as (mgFactor × start)², e.g.
            // mgFactor 0.00999 and start 50 give about 0.25.
            if (this.minEndLength == 6 || this.minEndLength == 1) {
                this.taLow = this.mgFactor * (float) start;
                this.taLow *= this.taLow;
            }

            if (this.taLow >= 1.0F) {
                ++this.spacingRejects;
                return result;
            }

            // Runs no longer than getMaxRunLen are scored one shorter before (inverseMaxRunLen ×
            // run)² is taken.
            float selfTm = (float) this.bestRunScores[start][len];
            if (selfTm > 0.0F && (float) this.bestRunScores[start][len] <= this.primerParams.getMaxRunLen()) {
                selfTm = (float) (this.bestRunScores[start][len] - 1);
            }

            float selfTaLow = this.inverseMaxRunLen * selfTm;
            selfTaLow *= selfTaLow;
            if (selfTaLow >= 1.0F) {
                ++this.runsCount;
                return result;
            }

            // A GC run longer than 3 before the 3' end rejects the primer. With a clamp minimum
            // set, the penalty is otherwise the squared shortfall fraction, e.g. minimum 2 with 1
            // present gives 0.25, and no shortfall gives 0.
            float roomState = this.primerParams.getMinGCClamp();
            float paddingCount;
            float gcDelta;
            if (roomState > 0.0F) {
                if (this.longestGcRunBefore(ampliconLen + start - 1) > 3) {
                    paddingCount = 1.0F;
                } else {
                    gcDelta = roomState - this.gcClampFivePrime[ampliconLen + start - 1];
                    gcDelta /= roomState;
                    if (gcDelta < 0.0F) {
                        gcDelta = 0.0F;
                    } else {
                        gcDelta *= gcDelta;
                    }

                    paddingCount = gcDelta;
                }
            } else if (this.longestGcRunBefore(ampliconLen + start - 1) > 3) {
                paddingCount = 1.0F;
            } else {
                paddingCount = 0.0F;
            }

            if (paddingCount >= 1.0F) {
                ++this.spareCount;
                return result;
            }

            // Four self-energy matrices are scaled by their inverse limits and squared, and each
            // must stay below 1. gcDelta is reused for the third one, so the final sum counts the
            // clamp through paddingCount.
            float selfLimit = this.inverseHairpinDG * this.selfEnergyA[start][len];
            selfLimit *= selfLimit;
            float roomLimit = this.inverseDimerDG * this.selfEnergyC[start][len];
            roomLimit *= roomLimit;
            if (selfLimit < 1.0F && roomLimit < 1.0F) {
                gcDelta = this.inverseSelfDimerDG * this.selfEnergyE[start][len];
                gcDelta *= gcDelta;
                float hairpinLimit = this.inverseAmbigDG * this.selfEnergyG[start][len];
                hairpinLimit *= hairpinLimit;
                if (gcDelta < 1.0F && hairpinLimit < 1.0F) {
                    this.tmMatrix[start][len] = this.calculateTm(start, start + ampliconLen - 1);
                    float tmLimit = 0.0F;
                    // With Tm optimisation, the Tm's distance from idealTm is penalised. Otherwise
                    // half the annealing distance from idealTa is used, and its square is stored
                    // in energyMatrixA.
                    if (this.optimizeTm) {
                        this.taHigh = 0.0F;
                        tmLimit = this.scoreLimitA * (this.tmMatrix[start][len] - this.idealTm);
                        if (tmLimit >= 1.0F) {
                            ++this.highTmCount;
                        }

                        if (tmLimit <= -1.0F) {
                            ++this.lowTmCount;
                        }

                        tmLimit *= tmLimit;
                    } else {
                        this.lastTa = this.computeOptimalTa(this.tmMatrix[start][len], baseTm);
                        this.taHigh = this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F;
                        if (this.taHigh >= 1.0F) {
                            ++this.highTaCount;
                        }

                        if (this.taHigh <= -1.0F) {
                            ++this.lowTaCount;
                        }

                        this.taHigh *= this.taHigh;
                        this.energyMatrixA[start][len] = this.taHigh;
                    }

                    // 3' 末端 5 个碱基的稳定性
                    this.spareMatrix[start][len] = this.computeDuplexEnergy(start + ampliconLen - 5, start + ampliconLen - 1);
                    // The 3' end penalty is 1 beyond the limit and 0 for energies of −4 or more.
                    // In between it is 1 − ((|dG| − limit) / (limit − 4))², e.g. limit 9 and dG
                    // −6.5 give 0.75.
                    float limit = this.primerParams.get3EndDGlimit();
                    float free3hairpinDg = 0.0F;
                    if (Math.abs(this.spareMatrix[start][len]) > limit) {
                        free3hairpinDg = 1.0F;
                    } else if (4.0F + this.spareMatrix[start][len] >= 0.0F) {
                        free3hairpinDg = 0.0F;
                    } else {
                        free3hairpinDg = 1.0F - (float) Math.pow((double) ((Math.abs(this.spareMatrix[start][len]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F)), (double) 2.0F);
                    }

                    // Tm and annealing penalties of 1 or more reject here without a counter of
                    // their own; their high and low counts were taken above.
                    if (free3hairpinDg >= 1.0F) {
                        ++this.endStabilityRejects;
                        return result;
                    } else if (tmLimit >= 1.0F) {
                        return result;
                    } else if (this.taHigh >= 1.0F) {
                        return result;
                    } else {
                        float templateVal = this.templateScorer.scorePrimer(start, len, true);
                        if (templateVal >= 1.0F) {
                            ++this.scorerRejects;
                            return result;
                        } else {
                            // The result sums eleven terms, each below 1 on this path.
                            result = this.taLow + selfTaLow + paddingCount + selfLimit + roomLimit + gcDelta + hairpinLimit + tmLimit + this.taHigh + free3hairpinDg + templateVal;
                            ++this.candidateCount;
                            return result;
                        }
                    }
                } else {
                    ++this.dimerProblemCount;
                    return result;
                }
            } else {
                ++this.hairpinProblemCount;
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 100.0F;
        }
    }

    /**
     * 计算反义引物的得分
     */
    @Override
    protected float estimateTm(int start, int len) {
        // Antisense counterpart of computeDeltaG with the same 99.9 rejection value. Position
        // penalty, GC clamp and end stability are measured from the primer's low window position.
        // Unlike computeDeltaG, it has no exception handler.
        this.taLow = 0.0F;
        float unusedScore = 0.0F;
        float baseTm = 0.0F;
        int position = start;
        int lengthIndex = len;
        float result = 99.9F;
        // Exclusion and ambiguity are checked before the length bound here, the reverse of the
        // sense order.
        if (!this.optimizeTm) {
            if (this.minEndLength == 6) {
                baseTm = this.computeBasicTm(position, this.sequenceLength - 1);
            } else {
                baseTm = this.computeBasicTm(position, position + Math.min(this.midProductLen, this.sequenceLength - position) - 1);
            }
        }

        if (this.thermoModel.isExcluded(start, len)) {
            return result;
        } else if (this.ambiguousMask[position][lengthIndex]) {
            ++this.ambiguousBaseCount;
            return result;
        } else {
            int primerLen = this.minLength2 + lengthIndex;
            if (position + primerLen > this.sequenceLength) {
                return result;
            } else {
                if (this.minEndLength == 6 || this.minEndLength == 0) {
                    // Locations 6 and 0 penalise by the distance from the primer's end to the
                    // window end, as (mgFactor × (sequenceLength − end))².
                    this.taLow = this.mgFactor * (float) (this.sequenceLength - (position + primerLen));
                    this.taLow *= this.taLow;
                }

                if (this.taLow >= 1.0F) {
                    ++this.spacingRejects;
                    return result;
                } else {
                    float runLength = (float) this.bestRunScores[position][lengthIndex];
                    if (runLength > 0.0F && (float) this.bestRunScores[position][lengthIndex] <= this.primerParams.getMaxRunLen()) {
                        runLength = (float) (this.bestRunScores[position][lengthIndex] - 1);
                    }

                    float runPenalty = this.inverseMaxRunLen * runLength;
                    runPenalty *= runPenalty;
                    if (runPenalty >= 1.0F) {
                        ++this.runsCount;
                        return result;
                    } else {
                        float gcClamp = this.primerParams.getMinGCClamp();
                        float clampPenalty;
                        float gcDelta;
                        if (gcClamp > 0.0F) {
                            // The clamp is read at the primer's first position, using
                            // gcClampThreePrime and longestGcRunAfter.
                            if (this.longestGcRunAfter(position) > 3) {
                                clampPenalty = 1.0F;
                            } else {
                                gcDelta = this.gcClampThreePrime[position];
                                gcDelta = (gcClamp - gcDelta) / gcClamp;
                                if (gcDelta < 0.0F) {
                                    gcDelta = 0.0F;
                                } else {
                                    gcDelta *= gcDelta;
                                }

                                clampPenalty = gcDelta;
                            }
                        } else if (this.longestGcRunAfter(position) > 3) {
                            clampPenalty = 1.0F;
                        } else {
                            clampPenalty = 0.0F;
                        }

                        if (clampPenalty >= 1.0F) {
                            ++this.spareCount;
                            return result;
                        }

                        // Antisense self-energy matrices are indexed from searchStart, while
                        // tmMatrix uses the window position.
                        float hairpinPenalty = this.inverseHairpinDG * this.selfEnergyB[position - this.searchStart][lengthIndex];
                        hairpinPenalty *= hairpinPenalty;
                        float dimerPenalty = this.inverseDimerDG * this.selfEnergyD[position - this.searchStart][lengthIndex];
                        dimerPenalty *= dimerPenalty;
                        if (hairpinPenalty < 1.0F && dimerPenalty < 1.0F) {
                            float selfDimerPenalty = this.inverseSelfDimerDG * this.selfEnergyF[position - this.searchStart][lengthIndex];
                            selfDimerPenalty *= selfDimerPenalty;
                            float ambigPenalty = this.inverseAmbigDG * this.selfEnergyH[position - this.searchStart][lengthIndex];
                            ambigPenalty *= ambigPenalty;
                            if (selfDimerPenalty < 1.0F && ambigPenalty < 1.0F) {
                                this.tmMatrix[position][lengthIndex] = this.calculateTm(position, position + primerLen - 1);
                                float tmPenalty = 0.0F;
                                if (this.optimizeTm) {
                                    this.taHigh = 0.0F;
                                    tmPenalty = this.scoreLimitA * (this.tmMatrix[position][lengthIndex] - this.idealTm);
                                    if (tmPenalty >= 1.0F) {
                                        ++this.highTmCount;
                                    }

                                    if (tmPenalty <= -1.0F) {
                                        ++this.lowTmCount;
                                    }

                                    tmPenalty *= tmPenalty;
                                } else {
                                    this.lastTa = this.computeOptimalTa(this.tmMatrix[position][lengthIndex], baseTm);
                                    this.taHigh = this.scoreLimitB * (this.lastTa - this.idealTa) / 2.0F;
                                    if (this.taHigh >= 1.0F) {
                                        ++this.highTaCount;
                                    }

                                    if (this.taHigh <= -1.0F) {
                                        ++this.lowTaCount;
                                    }

                                    this.taHigh *= this.taHigh;
                                    this.energyMatrixB[position][lengthIndex] = this.taHigh;
                                }

                                // 反义引物 3' 末端 5 个碱基的稳定性
                                this.spareMatrix[position][lengthIndex] = this.computeDuplexEnergy(position, position + 4);
                                // Uses the first five bases, position to position + 4, and also
                                // keeps the value in dgMatrix; the penalty shape matches
                                // computeDeltaG.
                                this.dgMatrix[position][lengthIndex] = this.spareMatrix[position][lengthIndex];
                                float endLimit = this.primerParams.get3EndDGlimit();
                                float endPenalty = 0.0F;
                                if (Math.abs(this.spareMatrix[position][lengthIndex]) > endLimit) {
                                    endPenalty = 1.0F;
                                } else if (4.0F + this.spareMatrix[position][lengthIndex] >= 0.0F) {
                                    endPenalty = 0.0F;
                                } else {
                                    endPenalty = 1.0F - (float) Math.pow((double) ((Math.abs(this.spareMatrix[position][lengthIndex]) - this.primerParams.get3EndDGlimit()) / (this.primerParams.get3EndDGlimit() - 4.0F)), (double) 2.0F);
                                }

                                if (endPenalty >= 1.0F) {
                                    ++this.endStabilityRejects;
                                    return result;
                                } else if (tmPenalty >= 1.0F) {
                                    return result;
                                } else if (this.taHigh >= 1.0F) {
                                    return result;
                                } else {
                                    float templateVal = this.templateScorer.scorePrimer(start, len, false);
                                    if (templateVal >= 1.0F) {
                                        ++this.scorerRejects;
                                        return result;
                                    } else {
                                        // Same eleven-term sum as the sense score; candidateCount2
                                        // counts accepted antisense primers.
                                        result = this.taLow + runPenalty + hairpinPenalty + dimerPenalty + selfDimerPenalty + ambigPenalty + tmPenalty + this.taHigh + clampPenalty + endPenalty + templateVal;
                                        ++this.candidateCount2;
                                        return result;
                                    }
                                }
                            } else {
                                ++this.dimerProblemCount;
                                return result;
                            }
                        } else {
                            ++this.hairpinProblemCount;
                            return result;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onInit() {
        // Sequences longer than 50000 characters are cut to their first 50000.
        int maxSequenceLength = 50000;
        if (this.sequence.length() > maxSequenceLength) {
            this.sequence = this.sequence.substring(0, maxSequenceLength);
        }

    }

    private void loadSequence() {
        try {
            // Replaces the sequence with the stored one for the run's sequence id, normalized;
            // rawSequenceLength and sequenceText follow it. On failure, the trace is printed and
            // the earlier sequence stays.
            this.sequence = AppContext.itsSeqModule.getSequence(this.runSettings.getSequenceId());
            this.sequence = GeneralUtility.normalizeSequence(this.sequence);
            this.rawSequenceLength = this.sequence.length();
            this.sequenceText = this.sequence;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置搜索的序列范围
     */
    @Override
    protected void setRangeHead() {
        // The length limit is read from GeneralBundle as text and parsed as an int. A template
        // search keeps the whole sequence.
        int maxLength = Integer.parseInt(GeneralBundle.getValue("MAX_LENGTH_RANGE"));
        if (this.templateFlag || this.sequence.length() <= maxLength) {
            this.sequenceText = this.sequence;
            // The companion sequence is cut to the same length when present.
            if (this.sourceSequence != null) {
                this.complementSequence = this.sourceSequence;
            }
        } else {
            this.sequenceText = this.sequence.substring(0, maxLength);
            if (this.sourceSequence != null) {
                this.complementSequence = this.sourceSequence.substring(0, maxLength);
            }
        }

        this.sequenceOffset = 0;
        this.sequenceLength = this.sequenceText.length();
        // Default bounds span the whole sequence, e.g. 1000 bases with minProductLen 100 and
        // minLength2 18 give a last sense start of 899 and a last antisense start of 982.
        this.extraLength = Math.max(0, this.sequenceLength - (1 + this.minProductLen));
        this.searchStart = Math.max(this.minLength2, this.minProductLen - this.maxLength);
        this.extraOffset = Math.max(0, this.sequenceLength - this.minLength2);
    }
}
