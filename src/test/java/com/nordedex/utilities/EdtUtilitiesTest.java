package com.nordedex.utilities;

import jebl.evolution.sequences.SequenceType;
import org.junit.Test;

import java.util.Arrays;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class EdtUtilitiesTest {

    @Test
    public void findThresholdReturnsTheLargestValueBelowTheChange() throws Exception {
        EdtUtilities.DoubleCondition failsAbove700 = new EdtUtilities.DoubleCondition() {
            public boolean isSatisfied(double megabytes) {
                return megabytes > 700;
            }
        };
        double result = EdtUtilities.findThreshold(300, 1500, -1, 10, false, failsAbove700);
        assertEquals(700, result, 10);
    }

    @Test(expected = Utils.ResultLiesOutOfBoundsException.class)
    public void findThresholdFailsWhenTheConditionNeverChanges() throws Exception {
        EdtUtilities.findThreshold(300, 1500, -1, 10, false, new EdtUtilities.DoubleCondition() {
            public boolean isSatisfied(double value) {
                return false;
            }
        });
    }

    @Test
    public void guessesSequenceTypeOfSearchText() {
        assertEquals(SequenceType.NUCLEOTIDE, EdtUtilities.getSequenceType("ACGT acgu NNN"));
        assertEquals(SequenceType.AMINO_ACID, EdtUtilities.getSequenceType("MKLVWQ"));
        assertNull(EdtUtilities.getSequenceType("hemoglobin 42"));
    }

    @Test
    public void portsAndSplitting() {
        assertNull(EdtUtilities.validatePort("8080"));
        assertNotNull(EdtUtilities.validatePort("70000"));
        assertNotNull(EdtUtilities.validatePort("http"));
        assertEquals(Arrays.asList("sort", "in.txt"), EdtUtilities.split(Pattern.compile("\\s+"), "  sort   in.txt "));
    }
}
