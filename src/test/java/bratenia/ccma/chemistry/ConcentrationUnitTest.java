/*
 * Converts concentrations between mass and molar units with a molecular weight, and checks that
 * each unit is found again from its key, label or name, while an unknown text gives null.
 */
package bratenia.ccma.chemistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Concentrations converted between units, and units read back from preferences. */
class ConcentrationUnitTest
{
    /**
     * With a weight of 180, 180 mg/dL is 1800 mg per litre, which is 10 of the stored molar value.
     */
    private static final MolecularWeight GLUCOSE = new MolecularWeight(180.0);

    @Test
    void convertsBetweenUnits()
    {
        final Concentration c = Concentration.ofUnit(180.0, ConcentrationUnit.MG_PER_DLITRE, GLUCOSE, false);
        assertEquals(10.0, c.getValue(), 1e-9);
        // 10 of the stored value equals 10000 micromol per litre, so the stored unit is a thousand
        // times the micromolar one.
        assertEquals(10000.0, c.getValueInUnit(ConcentrationUnit.MICROMOL_PER_LITRE, GLUCOSE), 1e-6);
        assertEquals(180.0, c.getValueInUnit(ConcentrationUnit.MG_PER_DLITRE, GLUCOSE), 1e-9);
        assertEquals(0.25, Concentration.ofUnit(250.0, ConcentrationUnit.MICROMOL_PER_LITRE, GLUCOSE, false).getValue(), 1e-9);
        // A mass unit with an unknown weight gives the shared UNKNOWN instance, so identity checks
        // work on it.
        assertSame(Concentration.UNKNOWN,
                Concentration.ofUnit(5.0, ConcentrationUnit.MG_PER_DLITRE, MolecularWeight.UNKNOWN, false));
    }

    @Test
    void readsUnitsBackFromTheirKeys()
    {
        // Every unit's key leads back to that same unit.
        for (ConcentrationUnit unit : ConcentrationUnit.values())
            assertSame(unit, ConcentrationUnit.fromString(unit.getKey()));
        assertSame(FrequencyUnit.HZ, FrequencyUnit.fromKey(FrequencyUnit.HZ.getLabel()));
        assertSame(IntensityUnit.SI, IntensityUnit.fromName(IntensityUnit.SI.getName()));
        assertNull(FrequencyUnit.parse("furlongs"));
    }
}
