package weka.classifiers.meta;

import java.util.Enumeration;

import weka.classifiers.evaluation.ThresholdCurve;
import weka.core.AdditionalMeasureProducer;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;
import weka.core.Tag;
import weka.core.Utils;

/**
 * Adds the geometric mean of sensitivity and specificity to ThresholdSelector's measures, and
 * reports the chosen threshold and its score as additional measures.
 */
public class AdvancedThresholdSelector extends ThresholdSelector implements
	AdditionalMeasureProducer {

    /** for serialization */
    static final long serialVersionUID = -6638945693145896332L;
    /** To request a threshold that yields the geometric-mean-maximimizing threshold */
    public static final int GEOMETRIC_MEAN = 8;

    /** The evaluation measure used for determining the optimum threshold */
    public static final Tag[] TAGS_MEASURE = {
	    new Tag(FMEASURE, "FMEASURE"),
	    new Tag(ACCURACY, "ACCURACY"),
	    new Tag(TRUE_POS, "TRUE_POS"),
	    new Tag(TRUE_NEG, "TRUE_NEG"),
	    new Tag(TP_RATE, "TP_RATE"),
	    new Tag(PRECISION, "PRECISION"),
	    new Tag(RECALL, "RECALL"),
	    new Tag(AdvancedThresholdSelector.GEOMETRIC_MEAN, "GEOMETRIC_MEAN") };

    /** Names of measures that can be used to query this classifier */
    public static final String[] CLASSIFIER_MEASURES = {
	    "measureThreshold", "measureThresholdPerformance" };

    // ===============
    // Public methods.
    // ===============

    /**
     * Sets the measure to use for finding the optimum threshold.
     * 
     * @param newMeasure
     *            the measure to use.
     */
    public void setMeasure(SelectedTag newMeasure) {

	// Identity comparison: only SelectedTags built on TAGS_MEASURE itself are accepted.
	assert (newMeasure.getTags() == AdvancedThresholdSelector.TAGS_MEASURE);

	if (newMeasure.getTags() == AdvancedThresholdSelector.TAGS_MEASURE) {
	    m_nMeasure = newMeasure.getSelectedTag().getID();
	}
    }

    /**
     * Gets the measure that is used for finding the optimum threshold.
     * 
     * @return the measure that is used for finding the optimum threshold.
     */
    public SelectedTag getMeasure() {

	return new SelectedTag(m_nMeasure,
		AdvancedThresholdSelector.TAGS_MEASURE);
    }

    /**
     * Sets the options for the threshold selector.
     * 
     * @param options
     *            contains the options of the threshold selector.
     * @exception Exception
     *                if invalid option is provided
     */
    public void setOptions(String[] options) throws Exception {

	String measureString = Utils.getOption('M', options);

	if (measureString.length() != 0) {
	    // -M takes the readable tag name, such as GEOMETRIC_MEAN, which is what getOptions writes.
	    setMeasure(new SelectedTag(measureString,
		    AdvancedThresholdSelector.TAGS_MEASURE));
	} else {
	    setMeasure(new SelectedTag(FMEASURE,
		    AdvancedThresholdSelector.TAGS_MEASURE));
	}

	// With -M removed, the superclass sets its own default measure, which setMeasure ignores.
	super.setOptions(options);
    }

    /**
     * Returns the geometric mean of sensitivity and specificity. This value is
     * less biased by skewed class distribution than other measures, for example
     * accuracy, fmeasure, etc.
     */
    protected double geometricMean(double tp, double fp, double tn, double fn) {

	// tp 8, fn 2, tn 45 and fp 5 give sensitivity 0.8, specificity 0.9 and sqrt(0.72) ≈ 0.849.
	// With no positives or no negatives, a ratio is 0/0, which is NaN and never wins the
	// comparison in findThreshold.
	double sensitivity = tp / (tp + fn);
	double specifity = tn / (tn + fp);

	return Math.sqrt(sensitivity * specifity);
    }

    /**
     * Builds the classifier
     * 
     * @param data
     *            the training data to be used for generating the classifier.
     * @exception Exception
     *                if the classifier could not be built successfully
     */
    public void buildClassifier(Instances data) throws Exception {
	if (m_Debug) {
	    System.err.println("Threshold selector started("
		    + this.getEvaluationMode().getSelectedTag().getReadable() + ")!");
	}
	super.buildClassifier(data);
	if (m_Debug) {
	    System.err.println("Threshold selector finished!");
	}
    }

    /**
     * Finds best threshold for a particular classifier on a training set.
     */
    protected void findThreshold(FastVector predictions) {

	// Only the geometric mean is scored here. Every other measure uses ThresholdSelector's own
	// search.
	if (m_nMeasure == AdvancedThresholdSelector.GEOMETRIC_MEAN) {

	    // The curve has one row per candidate threshold, and the count columns are looked up by
	    // the names ThresholdCurve gives them.
	    Instances curve = (new ThresholdCurve()).getCurve(predictions,
		    m_DesignatedClass);

	    double low = 1;
	    double high = 0;

	    int tpIndex = curve.attribute("True Positives").index();
	    int fpIndex = curve.attribute("False Positives").index();
	    int tnIndex = curve.attribute("True Negatives").index();
	    int fnIndex = curve.attribute("False Negatives").index();
	    int thresholdIndex = curve.attribute("Threshold").index();
	    // This assumes the curve has at least one row.
	    Instance maxInst = curve.instance(0);
	    double maxValue = Double.NEGATIVE_INFINITY;

	    for (int i = 0; i < curve.numInstances(); i++) {

		Instance current = curve.instance(i);
		double currentValue = 0;

		if (m_nMeasure == AdvancedThresholdSelector.GEOMETRIC_MEAN) {
		    currentValue = geometricMean(current.value(tpIndex),
			    current.value(fpIndex), current.value(tnIndex),
			    current.value(fnIndex));

		    // The strict comparison keeps the first row that reaches the maximum.
		    if (currentValue > maxValue) {
			maxInst = current;
			maxValue = currentValue;
		    }

		    // With RANGE_BOUNDS, the lowest and highest thresholds on the curve are recorded.
		    // Starting at 1 and 0 lets any threshold in [0, 1] replace them.
		    if (m_RangeMode == RANGE_BOUNDS) {
			double thresh = current.value(thresholdIndex);

			low = Math.min(thresh, low);
			high = Math.max(thresh, high);
		    }
		}
	    }

	    // A maximum of 0.05 or less leaves m_BestThreshold and m_BestValue as they were.
	    if (maxValue > 0.05) {
		m_BestThreshold = maxInst.value(thresholdIndex);
		m_BestValue = maxValue;
	    }

	    if (m_RangeMode == RANGE_BOUNDS) {
		m_LowThreshold = low;
		m_HighThreshold = high;
	    }
	} else {
	    super.findThreshold(predictions);
	}

	// accuracy is reported as a fraction of the predictions
	if (m_nMeasure == ACCURACY) {
	    // For example, 90 correct out of 120 predictions becomes 0.75.
	    m_BestValue /= predictions.size();
	}
    }

    /**
     * Returns an enumeration of the additional measure names, in this case the
     * threshold delivering the best classifier performance in terms of the
     * selected measure, and that performance.
     * 
     * @return an enumeration of the measure names
     */
    public Enumeration enumerateMeasures() {

	FastVector measures = new FastVector();
	for (int i = 0; i < AdvancedThresholdSelector.CLASSIFIER_MEASURES.length; i++) {
	    measures.addElement(AdvancedThresholdSelector.CLASSIFIER_MEASURES[i]);
	}

	return measures.elements();
    }

    /**
     * Returns the value of the named measure: the threshold delivering the best
     * performance in terms of the selected measure, or that performance.
     * 
     * @param measureName
     *            the name of the measure to query for its value
     * @return the value of the named measure
     * @exception UnsupportedOperationException
     *                if the named measure is not supported
     */
    public double getMeasure(String measureName) {

	// These names match CLASSIFIER_MEASURES.
	if ("measureThreshold".equals(measureName)) {
	    return m_BestThreshold;
	}

	if ("measureThresholdPerformance".equals(measureName)) {
	    return m_BestValue;
	}

	throw new UnsupportedOperationException("Unsupported measure: " + measureName);
    }
}
