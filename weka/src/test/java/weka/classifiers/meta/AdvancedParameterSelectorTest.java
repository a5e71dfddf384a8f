/*
 * Checks AdvancedParameterSelector's grid search over base-classifier options, its option round
 * trip, the parsing of TunedParameter grid specs and how it picks the designated class. Selectors
 * are created through Classifier.forName and trained on the screening data shared with
 * AdvancedThresholdSelectorTest. getMeasure then reports the value chosen for each tuned option
 * letter and the best score.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;

public class AdvancedParameterSelectorTest {

    private static AdvancedParameterSelector build(String... options) throws Exception {
	AdvancedParameterSelector selector = (AdvancedParameterSelector) Classifier.forName(
		"weka.classifiers.meta.AdvancedParameterSelector", options);
	selector.buildClassifier(AdvancedThresholdSelectorTest.screening());
	return selector;
    }

    /**
     * Each value is matched to the grid points within 1e-9 rather than exactly, so a point reached
     * by floating-point steps still counts.
     */
    private static void assertOnGrid(double value, double... grid) {
	for (double point : grid) {
	    if (Math.abs(value - point) < 1e-9) {
		return;
	    }
	}
	throw new AssertionError(value + " is not on " + Arrays.toString(grid));
    }

    @Test
    public void tunesBaseClassifierAsWekaCreatesIt() throws Exception {
	AdvancedParameterSelector selector = build("-M", "GEOMETRIC_MEAN", "-P", "C 0.05 0.45 3",
		"-P", "M 1 8 3 R 2 0", "-W", "weka.classifiers.trees.J48");

	// Three steps from 0.05 to 0.45 give 0.05, 0.25 and 0.45, and the M spec is expected to yield
	// 1, 2 and 4.
	assertOnGrid(selector.getMeasure("measureParameter_C"), 0.05, 0.25, 0.45);
	assertOnGrid(selector.getMeasure("measureParameter_M"), 1, 2, 4);
	double best = selector.getMeasure("measureParameterPerformance");
	assertTrue(best > 0 && best <= 1);
	assertEquals(best, selector.m_BestPerformance, 0);

	String[] options = selector.getOptions();
	AdvancedParameterSelector copy = new AdvancedParameterSelector();
	// setOptions gets a copy because reading an option removes it from the array, as
	// ParsableOptionTest shows, and the original array is compared afterwards.
	copy.setOptions(options.clone());
	assertArrayEquals(options, copy.getOptions());

	try {
	    selector.getMeasure("measureParameter_X");
	    throw new AssertionError("unknown measure accepted");
	} catch (UnsupportedOperationException expected) {
	}
    }

    @Test
    public void tunesByCrossValidationAndOnTrainingSet() throws Exception {
	for (String mode : new String[] { "0", "2" }) {
	    AdvancedParameterSelector selector = build("-E", mode, "-M", "ACCURACY", "-P",
		    "R 0.01 1 3 10 0", "-W", "weka.classifiers.functions.Logistic");
	    assertOnGrid(selector.getMeasure("measureParameter_R"), 0.01, 0.1, 1);
	    // The bound of 50 contrasts with the geometric-mean score in the first test, which stays
	    // at most 1.
	    assertTrue(selector.getMeasure("measureParameterPerformance") > 50);
	}
    }

    @Test
    public void tunedParameterReadsItsGrid() throws Exception {
	AdvancedParameterSelector selector = new AdvancedParameterSelector();

	AdvancedParameterSelector.TunedParameter linear = selector.new TunedParameter("N 1 5 3");
	assertEquals(1, linear.multiplier(), 0);
	// Three points from 1 to 5 are 1, 3 and 5, two apart, while a single point leaves no
	// increment.
	assertEquals(2, linear.increment(), 0);
	assertEquals(0, selector.new TunedParameter("N 1 5 1").increment(), 0);

	AdvancedParameterSelector.TunedParameter geometric = selector.new TunedParameter(
		"C 0.01 A 3 R 10 0");
	assertTrue(geometric.m_RoundParam);
	assertEquals(10, geometric.multiplier(), 0);
	assertEquals(0, geometric.increment(), 0);

	AdvancedParameterSelector.TunedParameter read = selector.new TunedParameter(
		geometric.toString());
	assertEquals("C", read.paramChar());
	assertEquals(geometric.lower(), read.lower(), 0);
	assertEquals(geometric.upper(), read.upper(), 0);
	assertEquals(geometric.steps(), read.steps(), 0);
	assertEquals(geometric.multiplier(), read.multiplier(), 0);
	assertEquals(geometric.increment(), read.increment(), 0);
	assertTrue(read.m_RoundParam);

	// Neither a letter bound without the trailing fields nor a spec lacking its step count may
	// construct.
	for (String bad : new String[] { "N 1 A 3", "N 1 5" }) {
	    try {
		selector.new TunedParameter(bad);
		throw new AssertionError("accepted " + bad);
	    } catch (Exception expected) {
	    }
	}
    }

    /**
     * Returns the class index that the selector designates under the given mode. The data is a
     * one-attribute class column holding firstCount of the first label followed by secondCount of
     * the second.
     */
    private static int designated(int mode, String first, int firstCount, String second,
	    int secondCount) throws Exception {
	FastVector values = new FastVector();
	values.addElement(first);
	values.addElement(second);
	FastVector attributes = new FastVector();
	attributes.addElement(new Attribute("class", values));
	Instances data = new Instances("labels", attributes, 0);
	data.setClassIndex(0);
	for (int i = 0; i < firstCount + secondCount; i++) {
	    data.add(new Instance(1, new double[] { i < firstCount ? 0 : 1 }));
	}

	AdvancedParameterSelector selector = new AdvancedParameterSelector();
	selector.setDesignatedClass(new SelectedTag(mode, AdvancedThresholdSelector.TAGS_OPTIMIZE));
	selector.discoverDesignatedClass(data);
	return selector.m_DesignatedClass;
    }

    @Test
    public void discoversDesignatedClass() throws Exception {
	// By name, the second label wins for no/Yes and neg/POSITIVE, and the first wins for 1/0
	// although it is the majority; otherwise the rarer label wins. By frequency, the majority wins
	// and a 3/3 tie goes to the second index.
	assertEquals(1, designated(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		"no", 1, "Yes", 5));
	assertEquals(1, designated(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		"neg", 1, "POSITIVE", 5));
	assertEquals(0, designated(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		"1", 5, "0", 1));
	assertEquals(1, designated(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		"a", 5, "b", 1));
	assertEquals(0, designated(AdvancedThresholdSelector.OPTIMIZE_POS_NAME,
		"a", 1, "b", 5));
	assertEquals(0, designated(AdvancedThresholdSelector.OPTIMIZE_MFREQ,
		"a", 5, "b", 1));
	assertEquals(1, designated(AdvancedThresholdSelector.OPTIMIZE_MFREQ,
		"a", 3, "b", 3));
    }
}
