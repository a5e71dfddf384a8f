package weka.classifiers.meta;

import java.util.Enumeration;
import java.util.Random;

import weka.classifiers.Evaluation;
import weka.core.AdditionalMeasureProducer;
import weka.core.Attribute;
import weka.core.AttributeStats;
import weka.core.FastVector;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.SelectedTag;
import weka.core.Utils;

/**
 * Tunes the base classifier's options by trying every combination of the tuned parameter values
 * and keeping the one that scores best on the selected measure for the designated class. The tag
 * arrays come from AdvancedThresholdSelector, so both classes accept the same measure, class and
 * evaluation IDs.
 */
public class AdvancedParameterSelector extends CVParameterSelection implements
	AdditionalMeasureProducer {

    /** for serialization */
    static final long serialVersionUID = -6710480555854248310L;
    /** The designated class (set to zero by default) */
    protected int m_DesignatedClass = 0;

    /** Option mode on how to choose the classification target value */
    protected int m_ClassMode = AdvancedThresholdSelector.OPTIMIZE_POS_NAME;

    /** Option mode on how to evaluate thresholds */
    protected int m_EvalMode = AdvancedThresholdSelector.EVAL_TUNED_SPLIT;

    /** The evaluation measure used for determining the optimum parameters */
    protected int m_nMeasure = AdvancedThresholdSelector.FMEASURE;

    /** Array for storing the best paramter values */
    protected double[] m_BestParamValues;

    // ===============
    // Public methods.
    // ===============

    /**
     * Sets the measure to use for finding the optimum parameters.
     * 
     * @param newMeasure
     *            the measure to use.
     */
    public void setMeasure(SelectedTag newMeasure) {

	// The tag array is compared by identity, so the SelectedTag must be built on
	// AdvancedThresholdSelector.TAGS_MEASURE itself. With assertions off, any other array is
	// ignored and the measure stays unchanged.
	assert (newMeasure.getTags() == AdvancedThresholdSelector.TAGS_MEASURE);

	if (newMeasure.getTags() == AdvancedThresholdSelector.TAGS_MEASURE) {
	    m_nMeasure = newMeasure.getSelectedTag().getID();
	}
    }

    /**
     * Gets the measure that is used for finding the optimum parameters.
     * 
     * @return the measure that is used for finding the optimum parameters.
     */
    public SelectedTag getMeasure() {

	return new SelectedTag(m_nMeasure,
		AdvancedThresholdSelector.TAGS_MEASURE);
    }

    /** Returns which instances should be used as the designated "positive" class. */
    public SelectedTag getDesignatedClass() {

	return new SelectedTag(m_ClassMode,
		AdvancedThresholdSelector.TAGS_OPTIMIZE);
    }

    /**
     * Sets which label is the designated "positive" class.
     * 
     * @param newMethod
     *            the value class label
     */
    public void setDesignatedClass(SelectedTag newMethod) {

	// Same identity rule as setMeasure, here for TAGS_OPTIMIZE.
	assert (newMethod.getTags() == AdvancedThresholdSelector.TAGS_OPTIMIZE);

	if (newMethod.getTags() == AdvancedThresholdSelector.TAGS_OPTIMIZE) {
	    m_ClassMode = newMethod.getSelectedTag().getID();
	}
    }

    /** Sets mode for evaluating the quality of the result. */
    public void setEvaluationMode(SelectedTag newMethod) {

	// Same identity rule as setMeasure, here for TAGS_EVAL.
	assert (newMethod.getTags() == AdvancedThresholdSelector.TAGS_EVAL);

	if (newMethod.getTags() == AdvancedThresholdSelector.TAGS_EVAL) {
	    m_EvalMode = newMethod.getSelectedTag().getID();
	}
    }

    public SelectedTag getEvaluationMode() {

	return new SelectedTag(m_EvalMode,
		AdvancedThresholdSelector.TAGS_EVAL);
    }

    /**
     * Sets the options for the parameter selector.
     * 
     * @param options
     *            contains the options of the parameter selector.
     * @exception Exception
     *                if invalid option is provided
     */
    public void setOptions(String[] options) throws Exception {

	String classString = Utils.getOption('C', options);

	if (classString.length() != 0) {
	    // -C is one-based on the command line and stored zero-based, so "-C 5" selects
	    // OPTIMIZE_POS_NAME, the name heuristic. getOptions adds the one back.
	    setDesignatedClass(new SelectedTag(Integer.parseInt(classString) - 1,
		    AdvancedThresholdSelector.TAGS_OPTIMIZE));
	} else {
	    setDesignatedClass(new SelectedTag(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		    AdvancedThresholdSelector.TAGS_OPTIMIZE));
	}

	String modeString = Utils.getOption('E', options);

	if (modeString.length() != 0) {
	    setEvaluationMode(new SelectedTag(Integer.parseInt(modeString),
		    AdvancedThresholdSelector.TAGS_EVAL));
	} else {
	    setEvaluationMode(new SelectedTag(AdvancedThresholdSelector.EVAL_TUNED_SPLIT,
		    AdvancedThresholdSelector.TAGS_EVAL));
	}

	String measureString = Utils.getOption('M', options);

	if (measureString.length() != 0) {
	    // -M takes the readable tag name, such as FMEASURE, which is what getOptions writes.
	    setMeasure(new SelectedTag(measureString,
		    AdvancedThresholdSelector.TAGS_MEASURE));
	} else {
	    setMeasure(new SelectedTag(AdvancedThresholdSelector.FMEASURE,
		    AdvancedThresholdSelector.TAGS_MEASURE));
	}

	// Utils.getOption removes each parsed flag and its value from the array, so the superclass
	// only sees the options left over.
	super.setOptions(options);
    }

    /**
     * Gets the current settings of the meta-classifier.
     * 
     * @return an array of strings suitable for passing to setOptions
     */
    public String[] getOptions() {

	String[] superOptions = super.getOptions();
	// The six extra slots hold the -C, -E and -M flags with their values.
	String[] options = new String[superOptions.length + 6];
	int current = 0;

	options[current++] = "-C";
	options[current++] = "" + (m_ClassMode + 1);
	options[current++] = "-E";
	options[current++] = "" + m_EvalMode;
	options[current++] = "-M";
	options[current++] = getMeasure().getSelectedTag().getReadable();

	// insert super classes' options
	System.arraycopy(superOptions, 0, options, current, superOptions.length);
	current += superOptions.length;

	while (current < options.length) {
	    options[current++] = "";
	}

	return options;
    }

    /**
     * Builds the classifier.
     * 
     * @param instances
     *            the training instances.
     * @exception Exception
     *                if building fails
     */
    public void buildClassifier(Instances instances) throws Exception {

	if (m_Debug) {
	    System.err.println("Parameter selector started("
		    + this.getEvaluationMode().getSelectedTag().getReadable() + ")!");
	}

	// can classifier handle the data?
	getCapabilities().testWithFail(instances);

	// class value of interest
	discoverDesignatedClass(instances);

	if (!(m_Classifier instanceof OptionHandler)) {
	    throw new IllegalArgumentException(
		    "Base classifier should be OptionHandler.");
	}

	// Copied so that removing instances with a missing class leaves the caller's dataset
	// untouched.
	Instances data = new Instances(instances);
	data.deleteWithMissingClass();
	m_InitOptions = ((OptionHandler) m_Classifier).getOptions();

	// With nothing to tune, the base classifier is built with the options it already had.
	if (m_CVParams.size() == 0) {
	    m_BestClassifierOptions = m_InitOptions;
	} else {

	    m_BestParamValues = new double[m_CVParams.size()];
	    // Starts below any finite score, so the first combination with a real score becomes the
	    // best.
	    m_BestPerformance = Double.NEGATIVE_INFINITY;
	    m_NumAttributes = data.numAttributes();
	    m_BestClassifierOptions = null;
	    m_ClassifierOptions = ((OptionHandler) m_Classifier).getOptions();

	    // Set up m_ClassifierOptions -- take getOptions() and remove
	    // those being tuned
	    for (int i = 0; i < m_CVParams.size(); i++) {
		// Utils.getOption strips each tuned flag and its value, so createOptions can insert the
		// trial values without duplicates.
		Utils.getOption(((TunedParameter) m_CVParams.elementAt(i))
			.paramChar(), m_ClassifierOptions);
	    }

	    // What is the appropriate number of folds?
	    AttributeStats stats = instances.attributeStats(instances.classIndex());

	    // This requires a nominal class, because the designated index reads nominalCounts. The
	    // fold count is capped by the number of positives: 10 folds with 4 positives gives 4
	    // folds. With one positive or none, tuning falls back to the training set. Both m_EvalMode
	    // and m_NumFolds keep the changed values after the build.
	    if (stats.nominalCounts[m_DesignatedClass] <= 1) {
		System.err
			.println("At most 1 positive found: optimizing on training data");
		m_EvalMode = AdvancedThresholdSelector.EVAL_TRAINING_SET;
	    } else {
		m_NumFolds = Math.min(m_NumFolds, stats.nominalCounts[m_DesignatedClass]);

		System.err.println("Number of folds for parameter selector: "
			+ m_NumFolds);
	    }

	    // One Random seeded from m_Seed is shared by the whole search. The sequence of splits
	    // repeats for the same seed and differs from one combination to the next.
	    findParamsByCrossValidation(0, data, new Random(m_Seed));

	    // Cloned because setOptions may blank the entries it consumes, which would otherwise alter
	    // the stored best options.
	    String[] options = m_BestClassifierOptions.clone();
	    ((OptionHandler) m_Classifier).setOptions(options);
	}

	// The final model is trained on all instances that have a class value, using the best options
	// found.
	m_Classifier.buildClassifier(data);

	if (m_Debug) {
	    System.err.println("Parameter selector finished!");
	}
    }

    /**
     * Maps m_ClassMode to the index of the class value treated as positive. OPTIMIZE_LFREQ and
     * OPTIMIZE_MFREQ compare only the first two values, so they assume a binary class.
     */
    protected void discoverDesignatedClass(Instances instances) throws Exception {

	AttributeStats stats = instances.attributeStats(instances.classIndex());

	switch (m_ClassMode) {

	case AdvancedThresholdSelector.OPTIMIZE_0:
	    m_DesignatedClass = 0;
	    break;

	case AdvancedThresholdSelector.OPTIMIZE_1:
	    m_DesignatedClass = 1;
	    break;

	case AdvancedThresholdSelector.OPTIMIZE_POS_NAME:

	    // Look for any value of the class attribute whose name starts with
	    // "yes" or "pos", or equals "1".
	    Attribute cAtt = instances.classAttribute();
	    boolean found = false;

	    // Names are lower-cased and the first match wins, so "Yes" or "POSITIVE" also qualify.
	    for (int i = 0; i < cAtt.numValues() && !found; i++) {
		String name = cAtt.value(i).toLowerCase();
		if (name.startsWith("yes") || name.equals("1")
			|| name.startsWith("pos")) {
		    found = true;
		    m_DesignatedClass = i;
		}
	    }
	    // Without this break, the search falls through to OPTIMIZE_LFREQ.
	    if (found) {
		break;
	    }
	    // If we didn't find a "positive" class value, then we'll go
	    // on to use the next heuristic, which is simply to use the
	    // value with the fewest training instances

	case AdvancedThresholdSelector.OPTIMIZE_LFREQ:
	    // Picks the rarer value, and value 0 on a tie. Counts {30, 10} give 1.
	    m_DesignatedClass = stats.nominalCounts[0] > stats.nominalCounts[1] ? 1
		    : 0;
	    break;

	case AdvancedThresholdSelector.OPTIMIZE_MFREQ:
	    // Picks the more frequent value, and value 1 on a tie.
	    m_DesignatedClass = stats.nominalCounts[0] > stats.nominalCounts[1] ? 0
		    : 1;
	    break;

	default:
	    throw new Exception("Unrecognized class value selection mode");
	}
    }

    /**
     * Creates an option string suitable for passing to
     * OptionHandler.setOptions() using the current parameter values and
     * m_ClassifierOptions.
     * 
     * @return the options string.
     */
    protected String[] createOptions() {

	// Tuned flags without m_AddAtEnd go first, then m_ClassifierOptions, then the m_AddAtEnd flags
	// filled from the tail, so those appear in reverse order. A front parameter A, an end
	// parameter B and options [-X, 1] give [-A, a, -X, 1, -B, b].
	String[] options = new String[m_ClassifierOptions.length + m_CVParams.size()
		* 2];
	int start = 0, end = options.length;

	for (int i = 0; i < m_CVParams.size(); i++) {
	    TunedParameter cvParam = (TunedParameter) m_CVParams.elementAt(i);
	    double paramValue = cvParam.m_ParamValue;

	    if (cvParam.m_RoundParam) {
		// Math.rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
		paramValue = Math.rint(paramValue);
	    }

	    if (cvParam.m_AddAtEnd) {
		end--;
		options[end] = Utils.doubleToString(paramValue, 4);
		end--;
		options[end] = "-" + cvParam.m_ParamChar;
	    } else {
		options[start++] = "-" + cvParam.m_ParamChar;
		options[start++] = Utils.doubleToString(paramValue, 4);
	    }
	}

	// Each tuned parameter takes exactly two slots, so the gap between start and end fits
	// m_ClassifierOptions exactly.
	System.arraycopy(m_ClassifierOptions, 0, options, start, m_ClassifierOptions.length);
	return options;
    }

    /**
     * Recursively tries all combinations of the tuned parameter values and
     * keeps the options giving the best value of the selected measure.
     * 
     * @param depth
     *            the index of the parameter being varied.
     * @param instances
     *            the training instances.
     * @param random
     *            a random number generator.
     * @exception Exception
     *                if parameter search fails
     */
    protected void findParamsByCrossValidation(int depth, Instances instances,
	    Random random) throws Exception {

	double upper;

	// Each recursion level fixes one parameter, and the leaf evaluates one full combination. The
	// number of evaluations is the product of all step counts.
	if (depth < m_CVParams.size()) {
	    TunedParameter cvParam = (TunedParameter) m_CVParams.elementAt(depth);

	    switch ((int) (cvParam.lower() - cvParam.upper() + 0.5)) {
	    case 1:
		upper = m_NumAttributes;
		break;
	    case 2:
		upper = m_TrainFoldSize;
		break;
	    default:
		upper = cvParam.upper();
		break;
	    }

	    double value = cvParam.lower();

	    // Each value is the previous one times multiplier plus increment. Lower 1, multiplier 1,
	    // increment 2 and 3 steps give 1, 3, 5. Lower 0.01, multiplier 10, increment 0 and 3 steps
	    // give 0.01, 0.1, 1.
	    for (int i = 0; i < cvParam.steps(); i++) {
		cvParam.paramValue(value);
		findParamsByCrossValidation(depth + 1, instances, random);
		value = (cvParam.paramValue() * cvParam.multiplier())
			+ cvParam.increment();
	    }
	} else {

	    // A fresh Evaluation per combination keeps counts from accumulating across combinations.
	    Evaluation evaluation = new Evaluation(instances);
	    String[] options = createOptions();

	    if (m_Debug) {
		System.err.print("Setting options for "
			+ m_Classifier.getClass().getName() + ":");

		for (int i = 0; i < options.length; i++) {
		    System.err.print(" " + options[i]);
		}

		System.err.println("");
	    }

	    ((OptionHandler) m_Classifier).setOptions(options);

	    // Set the evaluation method
	    switch (m_EvalMode) {

	    case AdvancedThresholdSelector.EVAL_CROSS_VALIDATION:
		System.err.println("Tuning mode = cross-validation.");
		evaluation.crossValidateModel(m_Classifier, instances, m_NumFolds,
			random, new Object[] {});
		break;

	    case AdvancedThresholdSelector.EVAL_TUNED_SPLIT:
		System.err.println("Tuning mode = tuning set.");
		// Randomizes and stratifies the shared data in place, then holds out fold 0 as the tuning
		// set, about one part in m_NumFolds. The shuffle draws from the shared Random, so each
		// combination is scored on a different split.
		instances.randomize(random);
		if (instances.classAttribute().isNominal()) {
		    instances.stratify(m_NumFolds);
		}
		Instances train = instances.trainCV(m_NumFolds, 0, random);
		Instances tune = instances.testCV(m_NumFolds, 0);
		// Priors come from the training part only.
		evaluation.setPriors(train);
		m_Classifier.buildClassifier(train);
		evaluation.evaluateModel(m_Classifier, tune, new Object[] {});
		break;

	    case AdvancedThresholdSelector.EVAL_TRAINING_SET:
		System.err.println("Tuning mode = training set.");
		evaluation.setPriors(instances);
		m_Classifier.buildClassifier(instances);
		evaluation.evaluateModel(m_Classifier,
			instances, new Object[] {});
		break;
	    }

	    double indicator = 0;

	    // Cases follow the IDs in TAGS_MEASURE. An ID without a case leaves the score at 0.
	    switch (m_nMeasure) {

	    case AdvancedThresholdSelector.FMEASURE:
		indicator = evaluation.fMeasure(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.ACCURACY:
		indicator = evaluation.pctCorrect();
		break;

	    case AdvancedThresholdSelector.TRUE_POS:
		indicator = evaluation.numTruePositives(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.TRUE_NEG:
		indicator = evaluation.numTrueNegatives(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.TP_RATE:
		indicator = evaluation.truePositiveRate(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.PRECISION:
		indicator = evaluation.precision(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.RECALL:
		indicator = evaluation.recall(m_DesignatedClass);
		break;

	    case AdvancedThresholdSelector.GEOMETRIC_MEAN:
		double sensitivity = evaluation.truePositiveRate(m_DesignatedClass);
		double specifity = evaluation.trueNegativeRate(m_DesignatedClass);

		indicator = Math.sqrt(sensitivity * specifity);
		break;
	    }

	    if (m_Debug) {
		System.err.println(this.getMeasure().getSelectedTag().getReadable() + " = "
			+ Utils.doubleToString(indicator, 6));
	    }

	    // The strict comparison keeps the earliest combination on ties.
	    if (indicator > m_BestPerformance) {
		m_BestPerformance = indicator;
		// The trial values are still set on the parameters here, so createOptions reproduces the
		// options just evaluated.
		m_BestClassifierOptions = createOptions();

		for (int i = 0; i < m_CVParams.size(); i++) {
		    TunedParameter param = (TunedParameter) m_CVParams.elementAt(i);
		    m_BestParamValues[i] = param.m_ParamValue;
		}
	    }

	}
    }

    /**
     * Method used to add CV parameters to the parameter selector. The argument
     * is the parameter specification string, given in the same format that is
     * used on the command line.
     * 
     * @param cvParam
     *            the cross-validation parameter
     * @exception Exception
     *                if the parameter specification string cannot be parsed
     */
    public void addCVParameter(String cvParam) throws Exception {

	// A spec that fails to parse throws before anything is added.
	TunedParameter newCV = new TunedParameter(cvParam);

	m_CVParams.addElement(newCV);
    }

    /**
     * Returns a description of the classifier.
     * 
     * @return a description of the classifier as a string.
     */
    public String toString() {

	return "ParameterSelector. \nMeasure: "
		+ this.getMeasure().getSelectedTag().getReadable() + "\n"
		+ "Best value: "
		+ Utils.doubleToString(m_BestPerformance, 6) + "\n"
		+ super.toString();
    }

    /**
     * Returns an enumeration of the additional measure names, in this case the
     * best performance reached and the best value of each tuned parameter.
     * 
     * @return an enumeration of the measure names
     */
    public Enumeration enumerateMeasures() {

	// These names must match the ones accepted by getMeasure(String).
	FastVector measures = new FastVector();
	measures.addElement("measureParameterPerformance");

	for (int i = 0; i < m_CVParams.size(); i++) {
	    String name = "measureParameter_"
		    + ((TunedParameter) m_CVParams.elementAt(i)).m_ParamChar;
	    measures.addElement(name);
	}

	return measures.elements();
    }

    /**
     * Returns the value of the named measure: the best performance reached or
     * the best value of a tuned parameter.
     * 
     * @param measureName
     *            the name of the measure to query for its value
     * @return the value of the named measure
     * @exception UnsupportedOperationException
     *                if the named measure is not supported
     */
    public double getMeasure(String measureName) {

	if ("measureParameterPerformance".equals(measureName)) {
	    return m_BestPerformance;
	}

	// Names are built from the parameter character, so if two parameters share one, only the first
	// is reported.
	for (int i = 0; i < m_CVParams.size(); i++) {
	    String name = "measureParameter_"
		    + ((TunedParameter) m_CVParams.elementAt(i)).m_ParamChar;

	    if (name.equals(measureName)) {
		return m_BestParamValues[i];
	    }
	}

	throw new UnsupportedOperationException("Unsupported measure: " + measureName);
    }

    /**
     * A tuned parameter, given as "<char> <lower> <upper> <steps> [R]
     * [<multiplier> <increment>]". The first four or five words are
     * CVParameter's own form; each next value is the previous one times the
     * multiplier plus the increment.
     */
    protected class TunedParameter extends CVParameter {

	/** for serialization */
	static final long serialVersionUID = 4512326904637516637L;

	protected String m_ParamChar;
	protected double m_Lower;
	protected double m_Upper;
	protected double m_Steps;
	protected double m_Multiplier;
	protected double m_Increment;
	protected double m_ParamValue;
	protected boolean m_AddAtEnd;
	protected boolean m_RoundParam;

	/**
	 * Parses a tuned parameter specification.
	 * 
	 * @param spec
	 *            the specification, as given with -P
	 * @exception Exception
	 *                if the specification cannot be parsed
	 */
	public TunedParameter(String spec) throws Exception {

	    // CVParameter checks the spec without its multiplier and increment.
	    super(spec.split(" ").length > 5 ? spec.substring(0,
		    spec.lastIndexOf(' ', spec.lastIndexOf(' ') - 1)) : spec);

	    String[] words = spec.split(" ");
	    m_ParamChar = words[0];
	    m_Lower = Double.parseDouble(words[1]);
	    // A and I are kept as lower - 1 and lower - 2, as in CVParameter.
	    if (words[2].equals("A")) {
		m_Upper = m_Lower - 1;
	    } else if (words[2].equals("I")) {
		m_Upper = m_Lower - 2;
	    } else {
		m_Upper = Double.parseDouble(words[2]);
	    }
	    m_Steps = Double.parseDouble(words[3]);
	    m_RoundParam = words.length % 2 == 1 && words[4].equals("R");

	    if (words.length > 5) {
		m_Multiplier = Double.parseDouble(words[words.length - 2]);
		m_Increment = Double.parseDouble(words[words.length - 1]);
	    } else if (m_Upper < m_Lower) {
		throw new Exception("TunedParameter " + spec
			+ ": multiplier and increment expected with A or I");
	    } else {
		// CVParameterSelection's linear grid from lower to upper.
		m_Multiplier = 1;
		m_Increment = (m_Steps == 1) ? 0 : (m_Upper - m_Lower)
			/ (m_Steps - 1);
	    }
	}

	public String paramChar() {
	    return m_ParamChar;
	}

	public double lower() {
	    return m_Lower;
	}

	public double upper() {
	    return m_Upper;
	}

	public double steps() {
	    return m_Steps;
	}

	public double multiplier() {
	    return m_Multiplier;
	}

	public double increment() {
	    return m_Increment;
	}

	public double paramValue() {
	    return m_ParamValue;
	}

	public void paramValue(double value) {
	    m_ParamValue = value;
	}

	/** Returns the specification, in the form the constructor reads. */
	public String toString() {
	    return super.toString() + " " + m_Multiplier + " " + m_Increment;
	}
    }
}
