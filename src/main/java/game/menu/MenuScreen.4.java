package game.menu;

import app.battle.EffectLayer;
import board.Tile;
import board.Tile2;
import board.Unit;
import data.RoomData;
import data.Stage;
import data.UnitData;
import data.Zone;
import game.GameState;
import ralrarex.android.data.FileCache;
import ralrarex.android.gesture.GestureConfig;
import ralrarex.android.interpolation.Interpolation;
import ralrarex.android.io.Localizer;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.ColorUtil;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.TextStyle;

import java.util.Vector;

public final class MenuScreen extends GameForm {

   private String[] choices2;

   private int scrollOffset;

   private int selectedIndex2;

   private String title;

   private int[] bounds;

   private Vector entries;

   private Vector items;

   private int animFrame;

   private int rowCount;

   public int mode2;

   public int choice = -1;

   private UnitData font;

   private int[] buildingIds;

   private int[] costs;

   private int[] eventIds;

   private int[] counters;

   private String[] names;

   private Animation[] eventAnims;

   public Unit unit;

   public Tile iconSet;

   public Stage background;

   public int[] bounds2;

   private int cursor;

   private int originX;

   private int originY;

   private static MenuScreen createSelected(String title, String options) {
      MenuScreen menu = createPanel(title, options);
      // Cursor 1 preselects the second option.
      menu.cursor = 1;
      return menu;
   }

   private void drawDetail(ColorUtil canvas) {
      // Modes other than 16 and 25 draw nothing here.
      if (this.mode2 == 16) {
         this.drawBuildingDetail(canvas);
      } else if (this.mode2 == 25) {
         this.drawFacilityDetail(canvas);
         EffectLayer.spawnAtOrigin();
      }
   }

   // Draws the selected page of the facility information panel.
   private void drawBuildingDetail(ColorUtil canvas) {
      int companyCount = this.background.bossHp;
      boolean inEvent = this.background.hasFlag(32768);
      Tile2 tile;
      if (this.iconSet != null) {
         tile = this.iconSet.getDetail();
      } else {
         tile = null;
      }

      String captionText = Localizer.localizeText("设施信息");
      int mode;
      if (inEvent) {
         // In event mode the caption shows a 1-based page number out of costs.length pages.
         captionText = captionText + " " + (this.selectedIndex2 + 1) + "/" + this.costs.length;
         mode = 7;
      } else {
         mode = 4;
      }

      int[] layout = drawPanel(canvas, 218, 186, captionText, 8, 24, 21, 80, mode);
      int col1 = layout[7] + 10;
      int labelY = layout[4] - 16;
      // This local shadows the public choice field. It is the page type taken from costs for the
      // current page, and the field is not read in this method.
      int choice = this.costs[this.selectedIndex2];
      if (choice == 0) {
         String stageName = this.background.title;
         String displayName = this.iconSet != null ? this.iconSet.getName() : stageName;
         canvas.setColor(ColorUtil.rgb(0, 0, 0));
         canvas.drawString(displayName, 120.0F, labelY, 2);
         int labelX = col1 + 70;
         int iconY = layout[4] + 7 + 5;
         int totalY;
         if (companyCount > 0) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "维护/月", labelX, iconY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)companyCount), layout[5] - 10, iconY, 4);
            totalY = iconY + 16;
         } else {
            totalY = iconY;
         }

         if (inEvent) {
            int tableY = totalY + 8;
            int numberX = labelX + 34;
            int tableWidth = layout[5] - 10 - (labelX - 2) + 5;
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawRect(labelX - 5, tableY + 12 + 1, tableWidth - 1 + 2, 16.0F);
            canvas.drawRect(labelX - 5, tableY + 12 + 1 + 16, tableWidth - 1 + 2, 16.0F);
            canvas.drawRect(labelX + 32, tableY - 3, 31.0F, 48.0F);
            canvas.drawRect(labelX + 32 + 31, tableY - 3, tableWidth - 67, 48.0F);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "人气", numberX + 14, tableY, 2);
            canvas.drawString(TextStyle.parse("10,,+1"), "费用", numberX + 28 + (layout[5] - 10 - (numberX + 28)) / 2 + 2, tableY, 2);
            int baseY = tableY + 16;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "基本", labelX, baseY);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(this.background.upgradeLimit), numberX + 28 - 2, baseY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)this.background.towerLimit), layout[5] - 10, baseY, 4);
            int extraY = baseY + 16;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "额外", labelX, extraY);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(this.background.missCount + (tile != null ? tile.baseDefense + tile.computeLimitA() : 0)), numberX + 28 - 2, extraY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)(this.background.hitCount + (tile != null ? tile.baseAttack + tile.computeLimitB() : 0))), layout[5] - 10, extraY, 4);
            int sumY = extraY + 20;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "合计", labelX, sumY);
            // Total = base + extra. For example, upgradeLimit 10, missCount 3 and a tile adding 2
            // + 1 give 16; the cost column adds up the same way.
            int totalPopularity = this.background.upgradeLimit + this.background.missCount;
            int totalCost = this.background.towerLimit + this.background.hitCount;
            if (this.iconSet != null) {
               totalPopularity += tile.baseDefense + tile.computeLimitA();
               totalCost += tile.baseAttack + tile.computeLimitB();
            }

            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(TextStyle.parse("10,,+1"), String.valueOf(totalPopularity), numberX + 28 - 2, sumY, 4);
            canvas.drawString(TextStyle.parse("10,,+1"), this.formatMoney("\\", (long)totalCost), layout[5] - 10, sumY, 4);
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "景色", layout[7] + 10, sumY);
            // A tile's scenery replaces the stage's own value, and zero is shown as "--".
            int scenery = this.background.getUpgradeCost();
            if (tile != null) {
               scenery = tile.scenery;
            }

            if (scenery == 0) {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(TextStyle.parse("10,,+1"), "--", labelX - 13, sumY, 4);
            } else {
               this.gameState.drawNumberAligned(canvas, 74, String.valueOf(scenery), labelX - 13, sumY, 0, 4);
            }

            totalY = sumY + 16;
         }

         int iconX = col1 + 2;
         // Equal only when neither the maintenance row nor the event table was drawn. The icon is
         // then centred in a full-width clip, and it is raised and its clip shortened by 18 when
         // the scenery line is shown.
         if (iconY == totalY) {
            iconX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
            int clipShrink = 0;
            if (this.background.getUpgradeCost() > 0 && !inEvent) {
               clipShrink = 18;
            }

            canvas.setClip(0.0F, iconY - 5 - 2, 240.0F, 81 - clipShrink);
            iconY -= clipShrink;
         } else {
            canvas.setClip(col1 - 2, iconY - 5 - 2, 64.0F, 81.0F);
         }

         int facilityY = iconY - 5 + 12;
         int maxWidth = this.background.getMaxWidth() - 1;
         int maxHeight = this.background.getMaxHeight() - 1;
         int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
         int facilityStyle = this.iconSet != null ? this.iconSet.getStyle() : defaultStyle;
         // The x offset depends on the footprint. For example, width 3 and height 2 give maxWidth
         // 2 and maxHeight 1, so x = iconX - (-1 * 30 / 2) = iconX + 15.
         this.gameState.drawFacility(canvas, this.background, iconX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
         canvas.resetClip();
         if (this.background.getUpgradeCost() > 0 && !inEvent) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(TextStyle.parse("10,,+1"), "景色", 115.0F, layout[6] - 54, 4);
            this.gameState.drawNumber(canvas, 74, ":" + this.background.getUpgradeCost(), 125, layout[6] - 54);
         }

         int musicY = layout[6] - 5 - 28 - 2;
         if (inEvent) {
            // The description moves down 16 pixels in event mode.
            musicY += 16;
         }

         TextBox.draw(canvas, this.background.music, layout[7] + 8, musicY, layout[5] - layout[7] - 16, 28.0F, ColorUtil.rgb(30, 30, 30));
         int hintY = layout[6] + 4;
         if (this.iconSet != null) {
            String useEffectText;
            if (inEvent) {
               useEffectText = "点击使用物品";
            } else {
               useEffectText = null;
            }

            if (useEffectText != null) {
               canvas.setColor(ColorUtil.rgb(0, 0, 0));
               int[] rect = this.layoutText(canvas, useEffectText, 120, hintY, 2, 1, true);
               EffectLayer.spawnEffect(canvas, 2, rect[0], rect[1], rect[2], rect[3], 0, GestureConfig.createWithMode(2));
            }
         }
      } else if (choice == 1) {
         canvas.setColor(ColorUtil.rgb(30, 30, 30));
         canvas.drawString("温泉功效表", 120.0F, labelY, 2);
         int rowY = layout[4] + 7;

         for(int row = 0; row < this.buildingIds.length; ++row) {
            int extraHeight = row == this.buildingIds.length - 1 ? -1 : 0;
            int boxWidth = layout[5] - layout[7] - 20;
            int dividerWidth = boxWidth / 2 + 40;
            if (this.cursor == row) {
               canvas.setColor(ColorUtil.rgb(200, 200, 255));
               canvas.fillRect(layout[7] + 10 + 1, rowY + 1, boxWidth - 1 - 1, extraHeight + 16 - 1);
            }

            // Each row's effect value is 0x20000 with the row index in the low bits.
            EffectLayer.spawnEffect(canvas, 10, layout[7] + 10 + 1, rowY + 1, boxWidth - 1 - 1, extraHeight + 16 - 1, 0x20000 | row, GestureConfig.createWithMode(16));
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawRect(layout[7] + 10, rowY, boxWidth - 1, extraHeight + 16);
            canvas.drawRect(layout[7] + 10, rowY, dividerWidth, extraHeight + 16);
            int key = this.buildingIds[row];
            // A key of -1 marks an empty row. The name and levels are drawn only for status 1.
            if (key != -1 && this.gameState.characterTypes[key].status == 1) {
               canvas.setColor(ColorUtil.rgb(96, 64, 32));
               canvas.drawString(this.gameState.characterTypes[key].name, layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3, 2);
               int levelX = layout[7] + 10 + dividerWidth + 5;

               for(int level = 0; level < 3; ++level) {
                  int bonusFrame = 0;
                  if (tile != null && level < tile.upgradeLevels[key]) {
                     bonusFrame = 6;
                  }

                  // Each of the 3 level slots uses frame 1 if the stage already has that level,
                  // frame 6 if only the tile's upgrade reaches it, and frame 0 otherwise. For
                  // example, extraData 1 and upgradeLevels 2 give frames 1, 6, 0.
                  int frame = level < this.background.extraData[key] ? 1 : bonusFrame;
                  this.gameState.mainPanel.drawFrame(canvas, levelX, rowY + 3, 76, frame);
                  levelX += 14;
               }
            }

            if (this.cursor == row) {
               this.gameState.mainPanel.sprites[1].draw(canvas, col1 - 10, rowY + 6, this.gameState.mainPanel.timer);
            }

            rowY += 16;
         }

         int footerY = layout[6] + 4;
         // cursor must be a valid index into buildingIds here.
         if (this.buildingIds[this.cursor] != -1 && this.gameState.characterTypes[this.buildingIds[this.cursor]].status != 0) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawMultilineString(this.gameState.characterTypes[this.buildingIds[this.cursor]].tier, 120.0F, footerY, 2);
         } else {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.mainPanel.drawFrame(canvas, col1, footerY + 1, 76, 1);
            canvas.drawString("基本功效", (float)(col1 + 20), (float)footerY);
            this.gameState.mainPanel.drawFrame(canvas, 140.0F, footerY + 1, 76, 6);
            canvas.drawString("奖励", 160.0F, (float)footerY);
         }
      } else if (choice == 2) {
         drawBadge(canvas, layout, this.entries.size(), 1, -1);
         if (this.scrollOffset == 0) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString("根据相性指数人气和费用提升", 120.0F, labelY, 2);
            int tableTop = layout[4] + 7 + 18;

            for(int row = 0; row < Zone.defaultTiles.length; ++row) {
               Zone family = this.gameState.shopItems[Zone.defaultTiles[row][0]];
               int rowY = tableTop + 4 + row * 20;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(family.zoneName, (float)col1, (float)rowY);

               for(int i = 0; i < Zone.defaultTiles[row].length; ++i) {
                  Zone idx = this.gameState.shopItems[Zone.defaultTiles[row][i]];
                  int[] range = this.gameState.spreadRange(col1 + 29, layout[5] - 10, 10, i, 2);
                  int stripWidth = range[1] - range[0];
                  if (row == 0) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     // Row 0 paints the column background down through row length - 2 in one
                     // rectangle. The last row gets its own 15-pixel strip, which leaves a 5-pixel
                     // gap above it.
                     canvas.fillRect(range[0], rowY - 2, stripWidth, (Zone.defaultTiles.length - 2) * 20 + 15);
                     String genderText;
                     if (i == 0) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        genderText = "男性";
                     } else {
                        canvas.setColor(ColorUtil.rgb(255, 0, 0));
                        genderText = "女性";
                     }

                     canvas.drawString(genderText, stripWidth / 2 + range[0], rowY - 18, 2);
                  } else if (row == Zone.defaultTiles.length - 1) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(range[0], rowY - 2, stripWidth, 15.0F);
                  }

                  // One star per 5 points; for example, slotCounts 14 gives 2 stars.
                  int value = this.background.slotCounts[idx.index] / 5;
                  int extra = 0;
                  if (tile != null) {
                     extra = tile.statBonus[idx.index] / 5;
                  }

                  int starY = rowY - 1;
                  // Stars are capped at 10. Each 14-pixel slot holds two stars, and an even star
                  // first draws the empty background frame.
                  int totalStars = GameState.minInt(extra + value, 10);

                  for(int star = 0; star < totalStars; ++star) {
                     int starX = range[0] + star / 2 * 14;
                     if (star % 2 == 0) {
                        this.gameState.mainPanel.drawFrame(canvas, starX, starY + 1, 76, 0);
                     }

                     // Stars from the stage itself use frames 2 and 3, and stars from the tile
                     // bonus use frames 4 and 5. For example, value 3 and extra 2 draw frames
                     // 2,3,2,5,4 across three slots.
                     int starFrame = star >= value ? 4 : 2;
                     this.gameState.mainPanel.drawFrame(canvas, starX, starY + 1, 76, star % 2 + starFrame);
                  }
               }
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.mainPanel.drawFrame(canvas, col1, footerY + 1, 76, 1);
            canvas.drawString("基本相性", (float)(col1 + 20), (float)footerY);
            this.gameState.mainPanel.drawFrame(canvas, 140.0F, footerY + 1, 76, 6);
            canvas.drawString("奖励", 160.0F, (float)footerY);
         } else {
            // Page 0 is the compatibility table, so entries[0] is never read here. Each later page
            // holds an int[] of companyList indices.
            int[] companies = (int[])this.entries.elementAt(this.scrollOffset);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(this.background.title + Localizer.localizeText(" 和"), (float)col1, (float)labelY);
            int rowY = layout[4] + 7;
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            if (companies.length == 0) {
               canvas.drawString("周围没有产生影响的设施", (float)col1, (float)rowY);
            }

            for(int c = 0; c < companies.length; ++c) {
               RoomData company = this.gameState.companyList[companies[c]];
               // The company label is centred against its stacked rows. With 1 row it sits at
               // rowY, with 2 rows at rowY + 6, and with 3 rows at rowY + (16 + 12) / 2 = rowY +
               // 14.
               int labelRowY = company.costIds.length > 1 ? (GameState.maxInt(company.costIds.length - 2, 0) * 16 + 12) / 2 + rowY : rowY;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(TextStyle.parse("10,+2,+1"), company.label, layout[5] - 10, labelRowY, 4);
               canvas.setColor(ColorUtil.rgb(60, 100, 200));

               for(int i = 0; i < company.costIds.length; ++i) {
                  int key = company.costIds[i];
                  // When the stage is not among rewardIds, its own entry in costIds is shown as
                  // rewardIds[0]. In that case rewardIds must not be empty.
                  if (GameState.indexOf(company.rewardIds, this.background.index) == -1 && key == this.background.index) {
                     key = company.rewardIds[0];
                  }

                  canvas.drawString(TextStyle.parse("10,-2,+1"), this.gameState.dataRecords[key].name + (i < company.costIds.length - 1 ? Localizer.localizeText(" 和") : ""), col1, rowY);
                  rowY += 16;
               }

               canvas.setColor(ColorUtil.rgb(206, 187, 153));
               canvas.drawLine(layout[7] + 2, rowY - 3, layout[5] - 3, rowY - 3);
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            this.gameState.mainPanel.drawFrame(canvas, col1, footerY + 1, 76, 6);
            canvas.drawString("正在产生作用的设施效果", (float)(col1 + 20), (float)footerY);
         }
      } else {
         if (choice == 3) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("使用客人记录", (float)col1, (float)labelY);
            canvas.drawString(TextStyle.parse("-1,+20"), "满足", layout[5] - 80, labelY, 4);
            canvas.drawString("费用", layout[5] - 10, labelY, 4);
            drawBadge(canvas, layout, this.items.size(), 6, -1);
            int rowY = layout[4] + 7;

            for(int i = this.scrollOffset; i < this.scrollOffset + 6 && i < this.items.size(); ++i) {
               int[] item = (int[])this.items.elementAt(i);
               // A one-element entry is a month header, and the month is shown as item[0] + 1.
               // Other entries are {characterList index, money, points}, where -1 means the value
               // is not shown.
               if (item.length == 1) {
                  canvas.setColor(ColorUtil.rgb(60, 100, 200));
                  canvas.fillRect(col1 - 1, rowY - 1, layout[5] - 10 - col1 + 2, 14.0F);
                  canvas.setColor(ColorUtil.rgb(255, 255, 255));
                  canvas.drawString(this.formatCountText("<0>月", item[0] + 1), (float)(col1 + 6), (float)rowY);
               } else {
                  int iconMode = this.background.width == 2 ? 12 : 4;
                  this.gameState.drawCharacter(canvas, col1 + 6, rowY + 12, 28, this.gameState.characterList[item[0]], iconMode);
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(this.gameState.characterList[item[0]].name, (float)(col1 + 15), (float)rowY);
                  if (item[2] != -1) {
                     canvas.drawString(this.formatCountText("<0>P", item[2]), layout[5] - 80, rowY, 4);
                  }

                  if (item[1] != -1) {
                     canvas.drawString(this.formatMoney("元", (long)item[1]), layout[5] - 10, rowY, 4);
                  }
               }

               rowY += 16;
            }

            int lineY = layout[6] - 21;
            canvas.setColor(ColorUtil.rgb(206, 187, 153));
            canvas.drawLine(layout[7] + 2, lineY, layout[5] - 3, lineY);
            int sumY = lineY + 4;
            int guestCount = 0;
            int totalMoney = 0;
            int totalPoints = 0;

            // The totals skip month headers and -1 values. Every non-header row still counts as
            // one guest, even when both of its values are -1.
            for(int j = 0; j < this.items.size(); ++j) {
               int[] item = (int[])this.items.elementAt(j);
               if (item.length > 1) {
                  if (item[1] != -1) {
                     totalMoney += item[1];
                  }

                  totalPoints = item[2] != -1 ? item[2] + totalPoints : totalPoints;
                  ++guestCount;
               }
            }

            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("合计", (float)col1, (float)sumY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(this.formatCountText("<0>人", guestCount), col1 + 60, sumY, 4);
            canvas.drawString(this.formatCountText("<0>P", totalPoints), layout[5] - 80, sumY, 4);
            canvas.drawString(this.formatMoney("元", (long)totalMoney), layout[5] - 10, sumY, 4);
            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("过去最高纪录", (float)col1, (float)footerY);
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            canvas.drawString(this.formatCountText("<0>P", tile.peakY), layout[5] - 80, footerY, 4);
            canvas.drawString(this.formatMoney("元", (long)tile.peakX), layout[5] - 10, footerY, 4);
         } else if (choice == 4) {
            canvas.setColor(ColorUtil.rgb(0, 0, 0));
            canvas.drawString("使用物品", (float)(col1 + 20), (float)labelY);
            canvas.drawString("次数", layout[5] - 10, labelY, 4);
            drawBadge(canvas, layout, this.bounds2.length, 7, -1);
            int rowY = layout[4] + 7;

            // On this page bounds2 holds building indices, and each one indexes both buildingList
            // and itemUseCounts. In drawFacilityDetail the same array holds the cost and
            // popularity deltas instead, so its meaning depends on mode2 and the page.
            for(int i = this.scrollOffset; i < this.scrollOffset + 7 && i < this.bounds2.length; ++i) {
               int key = this.bounds2[i];
               UnitData facility = this.gameState.buildingList[key];
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(facility.name, (float)(col1 + 20), (float)rowY);
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(this.formatCountText("<0>个", this.background.itemUseCounts[key]), layout[5] - 10, rowY, 4);
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               this.gameState.drawItemIcon(canvas, col1, rowY - 3, facility.category);
               rowY += 16;
            }

            int footerY = layout[6] + 4;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("该设施物品使用记录", 120.0F, footerY, 2);
         }
      }

   }

   // Draws the animated result of using an item on a facility.
   private void drawFacilityDetail(ColorUtil canvas) {
      int[] layout = drawPanel(canvas, 218, 186, "设施强化", 8, 24, 21, 80, 4);
      int labelY = layout[4] - 16;
      canvas.setColor(ColorUtil.rgb(0, 0, 0));
      canvas.drawString(this.font.name, 120.0F, labelY, 2);
      int col1 = layout[7] + 10;
      int topY = layout[4] + 7;
      if (this.selectedIndex2 == 0) {
         int previewY = topY + 5;
         // The result counts as empty only when items is empty and every entry of bounds2 is zero.
         // A single nonzero delta switches to the result animation.
         boolean currentEmpty = this.items.size() == 0;

         for(int i = 0; i < this.bounds2.length; ++i) {
            currentEmpty = this.bounds2[i] != 0 ? false : currentEmpty;
         }

         int centerX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
         canvas.setClip(0.0F, previewY - 2 + 5, 240.0F, 69.0F);
         int facilityY = previewY + 5;
         int maxWidth = this.background.getMaxWidth() - 1;
         int maxHeight = this.background.getMaxHeight() - 1;
         int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
         int facilityStyle = this.iconSet != null ? this.iconSet.getStyle() : defaultStyle;
         this.gameState.drawFacility(canvas, this.background, centerX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
         // Item drops onto the facility, flickering shortly before it lands.
         if (this.animFrame >= 0 && this.animFrame <= 39 && (this.animFrame < 29 || (this.animFrame - 29 + 2) % 4 != 0 || this.animFrame >= 38)) {
            // Within frames 29 to 37 the item is hidden on frames 31 and 35, where animFrame - 27
            // is a multiple of 4. Frames 38 and 39 are always drawn, and nothing is drawn before 0
            // or from 40 on.
            this.gameState.mainPanel.drawFrame(canvas, 112.0F, Interpolation.interpolateInt(-10, 40, 30, this.animFrame, 50) + facilityY - 8, 15, this.font.category);
         }

         // From frame 42 the result sprite plays, and it holds on its last frame once the sprite's
         // frame count runs out.
         if (42 <= this.animFrame) {
            if (currentEmpty) {
               this.gameState.mainPanel.drawFrame(canvas, 120.0F, facilityY + 40 - 4 + 12, 63, GameState.minInt(this.animFrame - 42, this.gameState.mainPanel.sprites[63].getFrameCount() - 1));
            } else {
               this.gameState.mainPanel.drawFrame(canvas, 120.0F, facilityY + 40, 62, GameState.minInt(this.animFrame - 42, this.gameState.mainPanel.sprites[62].getFrameCount() - 1));
            }
         }

         canvas.resetClip();
         int moneyY = layout[6] - 5 - 32;
         int effectsX = col1 + 36;
         String[] params = new String[]{"费用", "人气"};
         // bounds holds the before values in slots 0 and 1 and the after values in slots 2 and 3.
         // They follow the order of params (cost, then popularity), as bounds2[0] and bounds2[1]
         // do for the deltas.
         int[] before = new int[]{this.bounds[0], this.bounds[1]};
         int[] after = new int[]{this.bounds[2], this.bounds[3]};

         for(int i = 0; i < params.length; ++i) {
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString(params[i], (float)effectsX, (float)moneyY);
            if (43 <= this.animFrame && this.bounds2[i] != 0) {
               int animationTime = this.animFrame - 43;
               String str = i == 0 ? this.formatMoney("", (long)this.bounds2[i]) : String.valueOf(this.bounds2[i]);
               if (this.bounds2[i] >= 0) {
                  str = "+" + str;
               }

               // The delta blinks during the first 40 frames after frame 43. It is visible while
               // animationTime % 14 is 6 to 13, so on 6–13, 20–27 and 34–39.
               if (animationTime < 40 && animationTime % 14 >= 6) {
                  canvas.setColor(ColorUtil.rgb(0, 0, 255));
                  if (this.bounds2[i] < 0) {
                     canvas.setColor(ColorUtil.rgb(255, 0, 0));
                  }

                  canvas.drawString(str, (float)(layout[5] - 10 - 36 + 10), (float)moneyY);
               }

               if (animationTime < 40) {
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY, 4);
               } else {
                  // After the blink, the old value and the delta scroll up out of a 12-pixel clip.
                  // The new value rises from 14 pixels below and stops at moneyY once 14 frames
                  // have passed.
                  animationTime -= 40;
                  canvas.setClip(0.0F, moneyY, 240.0F, 12.0F);
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY - animationTime, 4);
                  canvas.setColor(ColorUtil.rgb(0, 0, 255));
                  if (this.bounds2[i] < 0) {
                     canvas.setColor(ColorUtil.rgb(255, 0, 0));
                  }

                  canvas.drawString(str, (float)(layout[5] - 10 - 36 + 10), (float)(moneyY - animationTime));
                  canvas.setColor(ColorUtil.rgb(30, 30, 30));
                  canvas.drawString(i == 0 ? this.formatMoney("元", (long)after[i]) : "" + after[i] + "  ", layout[5] - 10 - 36, GameState.maxInt(14 - animationTime, 0) + moneyY, 4);
                  canvas.resetClip();
               }
            } else {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(i == 0 ? this.formatMoney("元", (long)before[i]) : "" + before[i] + "  ", layout[5] - 10 - 36, moneyY, 4);
            }

            moneyY += 16;
         }

         int footerY = layout[6] + 4;
         if (currentEmpty) {
            // An empty result shows its message from frame 50. Otherwise the feedback line appears
            // from frame 97 and sprite 8 from frame 103, and sprite 8 advances once per draw.
            if (this.animFrame >= 50) {
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString("没有效果…", 120.0F, footerY, 2);
               this.gameState.mainPanel.sprites[8].advance();
               this.gameState.mainPanel.sprites[8].draw(canvas, layout[5] - 5, layout[2] - 5, this.gameState.mainPanel.timer);
            }
         } else {
            if (this.animFrame >= 97) {
               // Cost counts one point per 100 and popularity one point per 2, with integer
               // division. For example, deltas {300, 4} give 3 + 2 = 5, which picks the largest
               // wording; {199, 1} give 1 + 0 = 1.
               int points = this.bounds2[0] / 100 + this.bounds2[1] / 2;
               String command = "";
               if (this.bounds2[0] != 0 && this.bounds2[1] != 0) {
                  command = Localizer.localizeText("人气和费用");
               } else if (this.bounds2[0] != 0) {
                  command = Localizer.localizeText("费用");
               } else if (this.bounds2[1] != 0) {
                  command = Localizer.localizeText("人气");
               }

               String feedback;
               // If either delta is negative, the "decreased" wording is used whatever the points
               // are.
               if (this.bounds2[0] >= 0 && this.bounds2[1] >= 0) {
                  if (points <= 2) {
                     feedback = command + Localizer.localizeText("稍有提升");
                  } else if (points <= 4) {
                     feedback = command + Localizer.localizeText("增加了!!");
                  } else {
                     feedback = command + Localizer.localizeText("大幅增加了!!");
                  }
               } else {
                  feedback = command + Localizer.localizeText("下降了…");
               }

               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(feedback, 120.0F, footerY, 2);
            }

            if (this.animFrame >= 103) {
               this.gameState.mainPanel.sprites[8].advance();
               this.gameState.mainPanel.sprites[8].draw(canvas, layout[5] - 5, layout[2] - 5, this.gameState.mainPanel.timer);
            }
         }
      } else {
         // In this branch items holds an Integer type at 0 and an int[][] of {index, gain} pairs
         // at 1. Any further elements only change the footer prompt.
         int type = (Integer)this.items.elementAt(0);
         int[][] targets = (int[][])this.items.elementAt(1);
         if (type == 2) {
            int tableTop = layout[4] + 7 + 18;

            for(int row = 0; row < Zone.defaultTiles.length; ++row) {
               Zone category = this.gameState.shopItems[Zone.defaultTiles[row][0]];
               int rowY = tableTop + 4 + row * 20;
               canvas.setColor(ColorUtil.rgb(30, 30, 30));
               canvas.drawString(category.zoneName, (float)col1, (float)rowY);

               for(int i = 0; i < Zone.defaultTiles[row].length; ++i) {
                  Zone evt = this.gameState.shopItems[Zone.defaultTiles[row][i]];
                  int[] coords = this.gameState.spreadRange(col1 + 29, layout[5] - 10, 10, i, 2);
                  int borderWidth = coords[1] - coords[0];
                  if (row == 0) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(coords[0], rowY - 2, borderWidth, (Zone.defaultTiles.length - 2) * 20 + 15);
                     String genderText;
                     if (i == 0) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        genderText = "男性";
                     } else {
                        canvas.setColor(ColorUtil.rgb(255, 0, 0));
                        genderText = "女性";
                     }

                     canvas.drawString(genderText, borderWidth / 2 + coords[0], rowY - 18, 2);
                  } else if (row == Zone.defaultTiles.length - 1) {
                     canvas.setColor(ColorUtil.rgb(230, 255, 240));
                     canvas.fillRect(coords[0], rowY - 2, borderWidth, 15.0F);
                  }

                  int value = this.background.slotCounts[evt.index] / 5;
                  // -99 marks a cell with no matching target. If several targets share an index,
                  // the last one wins because the loop does not stop early.
                  int gain = -99;

                  for(int t = 0; t < targets.length; ++t) {
                     if (targets[t][0] == evt.index) {
                        gain = targets[t][1];
                     }
                  }

                  int starY = rowY - 1;
                  if (gain != -99) {
                     int frame = this.animFrame;
                     if (frame < 40 && frame % 14 >= 6) {
                        // This is the gain in whole stars, not in points. For example, slotCounts
                        // 8 with gain 4 gives 12 / 5 - 8 / 5 = 2 - 1 = +1.
                        int extra = (this.background.slotCounts[evt.index] + gain) / 5 - value;
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        canvas.drawString("+" + extra, coords[1], rowY + 2 - 1, 4);
                     }

                     if (frame >= 40) {
                        canvas.setClip(0.0F, starY, 240.0F, 13.0F);
                        value = (gain + this.background.slotCounts[evt.index]) / 5;
                        starY = GameState.maxInt(14 - (frame - 40), 0) + starY;
                     } else {
                        // Cells that have a gain show no stars until frame 40. After that the new
                        // total slides up from 14 pixels below inside a 13-pixel clip.
                        value = 0;
                     }
                  }

                  for(int star = 0; star < value; ++star) {
                     int starX = coords[0] + star / 2 * 14;
                     if (star % 2 == 0) {
                        this.gameState.mainPanel.drawFrame(canvas, starX, starY + 1, 76, 0);
                     }

                     this.gameState.mainPanel.drawFrame(canvas, starX, starY + 1, 76, star % 2 + 2);
                  }

                  canvas.resetClip();
               }
            }
         } else if (type == 1) {
            int rowY = layout[4] + 7;

            for(int row = 0; row < this.buildingIds.length; ++row) {
               int extraHeight = 0;
               if (row == this.buildingIds.length - 1) {
                  extraHeight = -1;
               }

               int boxWidth = layout[5] - layout[7] - 20;
               int dividerWidth = boxWidth / 2 + 40;
               canvas.setColor(ColorUtil.rgb(206, 187, 153));
               canvas.drawRect(layout[7] + 10, rowY, boxWidth - 1, extraHeight + 16);
               canvas.drawRect(layout[7] + 10, rowY, dividerWidth, extraHeight + 16);
               int key = this.buildingIds[row];
               if (key != -1) {
                  int resultValue = -99;

                  for(int t = 0; t < targets.length; ++t) {
                     // -99 means this building has no result. As above, the last matching target
                     // wins.
                     resultValue = targets[t][0] == key ? targets[t][1] : resultValue;
                  }

                  canvas.setClip(0.0F, rowY + 3, 240.0F, 12.0F);
                  int structureY = rowY + 3;
                  int levelY = rowY + 3;
                  if (resultValue != -99) {
                     if (this.animFrame < 40 && this.animFrame % 14 >= 6) {
                        canvas.setColor(ColorUtil.rgb(0, 0, 255));
                        if (this.gameState.characterTypes[key].status == 0) {
                           // A building whose status is 0 is announced as newly found instead of
                           // showing a numeric gain.
                           canvas.drawString("新发现!!", layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3, 2);
                        } else {
                           canvas.drawString("+" + resultValue, (float)(layout[5] - 14), (float)(rowY + 3));
                        }
                     }

                     if (this.animFrame >= 40) {
                        int slide = this.animFrame - 40;
                        if (this.gameState.characterTypes[key].status == 0) {
                           canvas.setColor(ColorUtil.rgb(0, 0, 255));
                           canvas.drawString(this.gameState.characterTypes[key].name, layout[7] + 10 + dividerWidth / 2 + 1, rowY + 3 + GameState.maxInt(14 - slide, 0), 2);
                           // The newly found name slides up into place while the row's normal name
                           // position is pushed up by the same amount. It reaches its final place
                           // after 14 frames.
                           structureY -= GameState.minInt(slide, 14);
                        }

                        if (this.background.extraData[key] + resultValue > 0) {
                           int levelX = layout[7] + 10 + dividerWidth + 5;

                           for(int level = 0; level < 3; ++level) {
                              int frame = level < this.background.extraData[key] + resultValue ? 1 : 0;
                              this.gameState.mainPanel.drawFrame(canvas, levelX, rowY + 3 + GameState.maxInt(14 - slide, 0), 76, frame);
                              levelX += 14;
                           }

                           levelY -= GameState.minInt(slide, 14);
                        }
                     }
                  }

                  if (this.gameState.characterTypes[key].status != 0) {
                     canvas.setColor(ColorUtil.rgb(96, 64, 32));
                     canvas.drawString(this.gameState.characterTypes[key].name, layout[7] + 10 + dividerWidth / 2 + 1, structureY, 2);
                     int levelX = layout[7] + 10 + dividerWidth + 5;

                     for(int level = 0; level < 3; ++level) {
                        int frame = level < this.background.extraData[key] ? 1 : 0;
                        this.gameState.mainPanel.drawFrame(canvas, levelX, levelY, 76, frame);
                        levelX += 14;
                     }
                  }

                  canvas.resetClip();
               }

               rowY += 16;
            }
         } else if (type == 5) {
            // Only the first target is read, so targets must have at least one entry when type is
            // 5.
            int sceneryGain = targets[0][1];
            int previewY = topY + 5;
            int centerX = layout[7] + (layout[5] - layout[7]) / 2 - 30;
            canvas.setClip(0.0F, previewY - 2 + 5, 240.0F, 69.0F);
            int facilityY = previewY + 5;
            int maxWidth = this.background.getMaxWidth() - 1;
            int maxHeight = this.background.getMaxHeight() - 1;
            int defaultStyle = GameState.maxInt(this.background.spawnRate, 0);
            int facilityStyle = this.iconSet != null ? this.iconSet.getStyle() : defaultStyle;
            this.gameState.drawFacility(canvas, this.background, centerX - (-maxWidth + maxHeight) * 30 / 2, facilityY + 35, true, facilityStyle);
            canvas.resetClip();
            int sceneryY = layout[6] - 5 - 16 - 6;
            canvas.setColor(ColorUtil.rgb(60, 100, 200));
            canvas.drawString("景色", 90.0F, sceneryY, 4);
            String cost = ":" + sceneryGain;
            if (this.animFrame < 40 && this.animFrame % 14 >= 6) {
               this.gameState.drawNumber(canvas, 74, cost, 166, sceneryY + 1);
            }

            // Clamped at zero so both numbers stay still during the first 40 frames. The old
            // number then scrolls up and old + gain replaces it within 14 frames.
            int animationTime = GameState.maxInt(this.animFrame - 40, 0);
            canvas.setClip(0.0F, sceneryY, 240.0F, 12.0F);
            this.gameState.drawNumber(canvas, 74, String.valueOf(this.background.getUpgradeCost()), 130, sceneryY + 1 - GameState.minInt(animationTime, 14));
            this.gameState.drawNumber(canvas, 74, String.valueOf(this.background.getUpgradeCost() + sceneryGain), 130, sceneryY + 1 + 14 - GameState.minInt(animationTime, 14));
            canvas.resetClip();
         }

         int footerY = layout[6] + 4;
         // The footer prompt appears only from frame 60.
         if (this.animFrame >= 60) {
            canvas.setColor(ColorUtil.rgb(30, 30, 30));
            // "了解" is shown when items holds only the type and the targets. Anything beyond those
            // two elements selects "更加!!" instead.
            if (this.items.size() - 2 <= 0) {
               this.layoutText(canvas, "了解", 120, footerY, 2, 10, true);
            } else {
               this.layoutText(canvas, "更加!!", 120, footerY, 2, 10, true);
            }
         }
      }

   }

   /**
    * After token replacement, rows are separated by tabs and each row must be "id&name". A row
    * without '&' has no name part, and a non-numeric id throws NumberFormatException.
    */
   public static MenuScreen parse(String source, String values) {
      String[] rows = StringUtils.split(StringUtils.replaceTokens(source, values), "\t", true);
      MenuScreen menu = new MenuScreen();
      menu.eventIds = new int[rows.length];
      menu.names = new String[rows.length];

      for(int index = 0; index < rows.length; ++index) {
         String[] pair = StringUtils.split(rows[index], "&", false);
         menu.eventIds[index] = Integer.parseInt(pair[0]);
         menu.names[index] = pair[1];
      }

      menu.mode2 = 5;
      menu.originX = 0;
      menu.originY = 0;
      menu.cursor = 0;
      menu.counters = new int[4];
      return menu;
   }

   private void loadImage(int index) {
      int id = this.eventIds[index];
      // Only one event animation is kept loaded. Loading a new id first releases every slot, then
      // resets animFrame and the counters. eventAnims must have more than id slots.
      if (this.eventAnims[id] == null) {
         for(int slot = 0; slot < this.eventAnims.length; ++slot) {
            if (this.eventAnims[slot] != null) {
               this.eventAnims[slot].release();
            }

            this.eventAnims[slot] = null;
         }

         this.eventAnims[id] = new Animation("img" + id + ".inf", "seb" + id + ".inf");
         this.eventAnims[id].load(FileCache.read(1, 3));
         this.animFrame = 0;
         if (this.counters != null) {
            for(int slot = 0; slot < this.counters.length; ++slot) {
               this.counters[slot] = 0;
            }
         }

         // Only ids 0, 1 and 2 set rowCount; any other id leaves the previous value.
         if (id == 0) {
            this.rowCount = 4;
         }

         if (id == 1) {
            this.rowCount = 5;
         }

         if (id == 2) {
            this.rowCount = 4;
         }

      }
   }

   /**
    * Keeps the cursor row inside a window of visible rows and pulls the window back so it stays
    * full. For example, total 10, visible 6 and cursor 8 move scrollOffset from 0 to 3. A total of
    * zero or less leaves scrollOffset unchanged.
    */
   private void scrollToRow(int total, int visible) {
      int row = this.cursor;
      if (total > 0) {
         if (row >= this.scrollOffset + visible) {
            this.scrollOffset = row - (visible - 1);
         }

         if (row < this.scrollOffset) {
            this.scrollOffset = row;
         }

         // With total 4, visible 6 and scrollOffset 2, this walks scrollOffset back to 0.
         while(this.scrollOffset > 0 && total < this.scrollOffset + visible) {
            --this.scrollOffset;
         }

      }
   }

   private void setInfo(String titleText, String choiceText) {
      this.originX = 0;
      this.originY = 0;
      this.cursor = 0;
      this.title = titleText;
      // An empty choiceText falls back to the single choice "了解", and a null choiceText throws
      // NullPointerException.
      this.choices2 = StringUtils.split(choiceText.length() == 0 ? "了解" : choiceText, "\t", true);
   }
}
