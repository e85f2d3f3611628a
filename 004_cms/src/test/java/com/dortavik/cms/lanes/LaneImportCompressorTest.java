/*
 * Unit-tests lane compression without a Spring context. Each CSV string is given the import
 * header, parsed by DelimitedFileParser and passed to compress with a fixed location-to-circle
 * mapping. The resulting lanes are flattened to "origin-destination rate" strings, with " E" added
 * when a lane is express. The mapping puts DELO1 and DELO2 under NORTH, and BOMO1 and BOMO2 under
 * WEST, so NORTH-WEST is the parent of every DEL-BOM child pair.
 */
package com.dortavik.cms.lanes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortavik.cms.exceptions.LaneImportException;
import com.dortavik.cms.service.impl.LaneImportCompressorServiceImpl;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.meta.dtos.SalesLocationMappingDTO;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The compressor's rules (zonal mode, so no meta call) and its error path. */
public class LaneImportCompressorTest {

  /**
   * Built directly, with every test passing circles() as the mapping.
   */
  private final LaneImportCompressorServiceImpl compressor =
      new LaneImportCompressorServiceImpl(null);

  /**
   * Lists children in the order DELO1, DELO2, BOMO1, BOMO2, which is the order
   * parentToChildZoneMap is expected to keep for WEST.
   */
  private static List<SalesLocationMappingDTO> circles() {
    List<SalesLocationMappingDTO> mappings = new ArrayList<>();
    for (String[] pair : new String[][] {{"DELO1", "NORTH"}, {"DELO2", "NORTH"},
        {"BOMO1", "WEST"}, {"BOMO2", "WEST"}}) {
      SalesLocationMappingDTO mapping = new SalesLocationMappingDTO();
      mapping.setLocationCode(pair[0]);
      mapping.setCircleCode(pair[1]);
      mappings.add(mapping);
    }
    return mappings;
  }

  /**
   * Callers pass only data rows; the header line is prepended so the parser sees a full file.
   */
  private List<String> compress(String rows) throws LaneImportException {
    DelimitedFileParser.RowIterator iterator = new DelimitedFileParser(new ByteArrayInputStream(
        ("Origin City*,Destination City*,Lane Rate (in Rs/Kg)*,Zoom/Express*\n" + rows)
            .getBytes()), ',').parse();
    List<String> lanes = new ArrayList<>();
    compressor.compress(iterator, true, circles()).forEach(lane -> lanes.add(lane.getOrigin()
        + "-" + lane.getDestination() + " " + lane.getLaneRate() + (lane.isExpress() ? " E" : "")));
    return lanes;
  }

  @Test
  public void childrenSharingTheParentRateCollapseIntoOneParentRow() throws Exception {
    // The parent NORTH-WEST is 15; DELO1-BOMO1 at 15 and DELO2-BOMO1 at 15 Express match it and
    // fold in, and the parent comes out express; DELO1-BOMO2 at 17 differs and stays; rates print
    // with two decimals.
    assertThat(compress("NORTH,WEST,15,Zoom\nDELO1,BOMO1,15,Zoom\nDELO2,BOMO1,15,Express\n"
        + "DELO1,BOMO2,17,Zoom\n")).containsExactlyInAnyOrder("NORTH-WEST 15.00 E",
        "DELO1-BOMO2 17.00");
  }

  @Test
  public void withoutAParentRowOrASecondMatchChildrenStay() throws Exception {
    // With no parent row, matching children stay; a WEST-NORTH parent at 12 with a single child at
    // 13 also leaves both rows.
    assertThat(compress("DELO1,BOMO1,15,Zoom\nDELO2,BOMO1,15,Zoom\n"))
        .containsExactlyInAnyOrder("DELO1-BOMO1 15.00", "DELO2-BOMO1 15.00");
    assertThat(compress("WEST,NORTH,12,Zoom\nBOMO1,DELO1,13,Zoom\n"))
        .containsExactlyInAnyOrder("WEST-NORTH 12.00", "BOMO1-DELO1 13.00");
  }

  @Test
  public void aRepeatedChildPairIsSkippedWithTheSameRateAndAbortsWithAnother() throws Exception {
    // 15 and 15.000 compare equal, so the repeat is dropped; 16 aborts with the OD in the message;
    // a non-numeric rate escapes as a raw NumberFormatException.
    assertThat(compress("DELO1,BOMO1,15,Zoom\nDELO1,BOMO1,15.000,Zoom\n"))
        .containsExactly("DELO1-BOMO1 15.00");
    assertThatThrownBy(() -> compress("DELO1,BOMO1,15,Zoom\nDELO1,BOMO1,16,Zoom\n"))
        .isInstanceOf(LaneImportException.class)
        .hasMessage("Duplicate Data for OD Pair DELO1 BOMO1");
    assertThatThrownBy(() -> compress("DELO1,BOMO1,x,Zoom\n"))
        .isInstanceOf(NumberFormatException.class);
  }

  @Test
  public void parentToChildMapsGroupChildrenUnderTheirParent() {
    // Groups each circle's children under it, in mapping order.
    assertThat(compressor.parentToChildZoneMap(circles()).get("WEST"))
        .containsExactly("BOMO1", "BOMO2");
  }
}
