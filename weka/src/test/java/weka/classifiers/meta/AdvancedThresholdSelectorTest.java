/*
 * Builds AdvancedThresholdSelector over Logistic on the screening data and checks the chosen
 * threshold, the score it reports for each measure, its option round trip and its geometric-mean
 * helper. screening() is package-visible so that AdvancedParameterSelectorTest trains on the same
 * data.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;

import org.junit.Test;

import weka.classifiers.Classifier;
import weka.core.Instances;

public class AdvancedThresholdSelectorTest {

    /**
     * Loads the data from the test classpath root with the last attribute as the class, and each
     * call returns a freshly read copy.
     */
    static Instances screening() throws Exception {
	Instances data = new Instances(new InputStreamReader(
		AdvancedThresholdSelectorTest.class.getResourceAsStream("/screening.arff")));
	data.setClassIndex(data.numAttributes() - 1);
	return data;
    }

    private static AdvancedThresholdSelector build(String... options) throws Exception {
	AdvancedThresholdSelector selector = (AdvancedThresholdSelector) Classifier.forName(
		"weka.classifiers.meta.AdvancedThresholdSelector", options);
	selector.buildClassifier(screening());
	return selector;
    }

    @Test
    public void selectsThresholdOnGeometricMeanAsWekaCreatesIt() throws Exception {
	AdvancedThresholdSelector selector = build("-M", "GEOMETRIC_MEAN", "-W",
		"weka.classifiers.functions.Logistic");

	assertEquals(AdvancedThresholdSelector.GEOMETRIC_MEAN,
		selector.getMeasure().getSelectedTag().getID());
	double threshold = selector.getMeasure("measureThreshold");
	// The selected threshold is expected within 0 to 1, and its geometric-mean score above 0.05
	// and at most 1.
	assertTrue(threshold >= 0 && threshold <= 1);
	double best = selector.getMeasure("measureThresholdPerformance");
	assertTrue(best > 0.05 && best <= 1);

	String[] options = selector.getOptions();
	AdvancedThresholdSelector copy = new AdvancedThresholdSelector();
	// The array is cloned because setOptions consumes what it reads, and the original is compared
	// afterwards.
	copy.setOptions(options.clone());
	assertEquals("GEOMETRIC_MEAN", copy.getMeasure().getSelectedTag().getReadable());
	assertArrayEquals(options, copy.getOptions());
    }

    @Test
    public void scoresAndReportsItsMeasures() throws Exception {
	assertEquals(0.849, new AdvancedThresholdSelector().geometricMean(8, 5, 45, 2), 0.001);

	double accuracy = build("-M", "ACCURACY", "-W", "weka.classifiers.functions.Logistic")
		.getMeasure("measureThresholdPerformance");
	// For this selector, accuracy is expected as a fraction in (0, 1] rather than above 50.
	assertTrue(accuracy > 0 && accuracy <= 1);

	AdvancedThresholdSelector ranged = build("-M", "GEOMETRIC_MEAN", "-R", "1", "-W",
		"weka.classifiers.functions.Logistic");
	// With -R 1, the low threshold is expected in [0, 0.5) and the high threshold above 0.5, so
	// the pair brackets the midpoint.
	assertTrue(0 <= ranged.m_LowThreshold && ranged.m_LowThreshold < 0.5
		&& 0.5 < ranged.m_HighThreshold);

	try {
	    ranged.getMeasure("measureUnknown");
	    throw new AssertionError("unknown measure accepted");
	} catch (UnsupportedOperationException expected) {
	}
    }
}
