/*
 * Builds an area's slot list by feeding one or more schedule files into a single ScheduleLoader,
 * then copying its prepared entries and its exactStageMatch flag into a ZoneTimes. The file is
 * chosen by suburb id first, then by a single block, and otherwise by every block in area.blocks.
 * Each block is resolved through loadBlock's municipality table. Formatter then turns the slots
 * into ScheduleItem rows and stamps every row with the exact-stage flag, which
 * ScheduleItem.appliesAt uses to decide the stages each slot belongs to.
 */
package zonetimes;

import android.content.Context;

import com.dallezo.loadsheddingnotifier.ScheduleLoader;
import com.dallezo.loadsheddingnotifier.Timeslot;
import com.dallezo.loadsheddingnotifier.model.Area;
import schedule.ScheduleItem;
import util.Callback;
import util.ServiceRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An area's coming load-shedding slots, read by ScheduleLoader from the schedule files the OLD
 * main screen reads: an area with an Eskom suburb id (scheduleId) from the downloaded file
 * suburb_<id>, a municipal area from its municipality's zone file, chosen by the municipality
 * (the OLD city name) and block as the OLD screen's ScheduleFragment chooses them.
 */
public class ZoneTimes extends ArrayList<Timeslot> {
    /** The slots apply only at their own stage (see ScheduleLoader). */
    public boolean exactStageMatch;

    /** The area's slots in time order, the first slot of each day carrying the day's heading. */
    public static ZoneTimes forArea(Area area) {
        // The context comes from ServiceRegistry, so it must have been set before any area is
        // loaded.
        Context context = ServiceRegistry.getAppContext();
        ScheduleLoader loader = new ScheduleLoader();
        // -1 marks a missing suburb id or block, and a suburb id wins even when blocks are also
        // set.
        if (area.scheduleId != -1) {
            loader.loadSuburbSchedule(context, "suburb_" + area.scheduleId);
        } else if (area.block != -1) {
            loadBlock(loader, context, area.municipality, area.block);
        } else {
            // Every listed block is loaded into the same loader before prepareEntries runs, and an
            // empty blocks list loads nothing.
            for (int block : area.blocks)
                loadBlock(loader, context, area.municipality, block);
        }
        // prepareEntries runs once, after all loading and before entries is copied.
        loader.prepareEntries();
        ZoneTimes times = new ZoneTimes();
        times.addAll(loader.entries);
        times.exactStageMatch = loader.exactStageMatch;
        return times;
    }

    public static Formatter formatterFor(List zoneTimes) {
        // Only a ZoneTimes carries the flag; any other list, such as a plain ArrayList, gets a
        // Formatter with exact matching off.
        return new Formatter(zoneTimes instanceof ZoneTimes && ((ZoneTimes) zoneTimes).exactStageMatch);
    }

    /** Turns slots into the rows of a schedule page. */
    public static class Formatter {
        private final boolean exactStageMatch;

        Formatter(boolean exactStageMatch) {
            this.exactStageMatch = exactStageMatch;
        }

        /**
         * Hands done the rows of the slots that start before until (all when null), leaving out
         * stages 5 to 8 when withoutStage5To8. done is called before this returns.
         */
        public void buildItems(List<Timeslot> zoneTimes, Calendar until, boolean withoutStage5To8,
                               Callback<List<ScheduleItem>> done) {
            List<ScheduleItem> items = new ArrayList<>();
            for (Timeslot slot : zoneTimes) {
                // Slot types are one above the stage, so type 3 becomes stage 2.
                int stage = slot.type - 1;
                // until is exclusive, so a slot starting exactly at until is skipped. The loop
                // checks every slot rather than stopping at the first late one.
                if (until != null && !slot.start.before(until))
                    continue;
                // The slot's description becomes the row's day heading, and the row shares the
                // slot's start and end Calendars.
                items.add(new ScheduleItem(slot.start, slot.end, stage, exactStageMatch, slot.description));
            }
            // Filtering runs after all rows exist, so withoutStage5To8 can move a dropped slot's
            // heading onto the next slot kept that day.
            done.accept(withoutStage5To8 ? ScheduleItem.withoutStage5To8(items) : items);
        }
    }

    /** The zone file of block n of the municipality city, as the OLD main screen picks it. */
    private static void loadBlock(ScheduleLoader loader, Context context, String city, int n) {
        // The prefix test runs before the switch so any name beginning with uMhlathuze matches. A
        // null city throws NullPointerException here.
        if (city.startsWith("uMhlathuze")) {
            loader.loadUmhlathuzeSchedule(context, "umhlathuze_zone" + n);
            return;
        }
        // A municipality with no case loads nothing for this block. Most cases append n to a file
        // prefix, but some read another municipality's files or one fixed file whatever n is.
        switch (city) {
            case "City of Cape Town": loader.loadSchedule(context, "capetown_zone" + n, true); break;
            case "Drakenstein":
            case "Western Cape (Eskom)": loader.loadSchedule(context, "westerncape_zone" + n, true); break;
            // Blocks shift up by one except block 5, which maps to 13: block 2 reads
            // eskom_odd_zone3 and block 5 reads eskom_odd_zone13.
            case "eMalahleni (Witbank)": loader.loadSchedule(context, "eskom_odd_zone" + (n + 1 == 6 ? 13 : n + 1), true); break;
            case "Moqhaka": loader.loadZoneSchedule(context, "moqhaka_zone" + n); break;
            case "Tshwane":
            case "Mbombela":
            case "Makana":
            case "Steve Tshwete (Middelburg)":
            case "Msukaligwa":
            case "Modimolle":
            case "Makhado":
            case "Umjindi (Barberton)":
            case "Mkhondo":
            case "Amahlathi":
            case "Blue Crane Route":
            case "King Sabata Dalindyebo": loader.loadSchedule(context, "eskom_odd_zone" + n, true); break;
            case "Polokwane": loader.loadSchedule(context, "polokwane_zone" + n, true); break;
            case "Johannesburg (City Power)":
            case "Tlokwe":
            case "Randfontein": loader.loadSchedule(context, "joburg_zone" + n, true); break;
            case "Mangaung (Bloemfontein)": loader.loadZoneSchedule(context, "centlec_zone" + n); break;
            // Block n reads zone n + 16, so block 1 reads ekurhuleni_zone17.
            case "Ekurhuleni - Stage 3": loader.loadZoneSchedule(context, "ekurhuleni_zone" + (n + 16)); break;
            case "Ekurhuleni - Alberton/Thokoza - Stage 1":
            case "Ekurhuleni - Boksburg/Vosloorus - Stage 1":
            case "Ekurhuleni - Brakpan/Kwa Thema - Stage 1":
            case "Ekurhuleni - Germiston/Palm Ridge - Stage 1":
            case "Ekurhuleni - Springs/Nigel - Stage 1":
            case "Ekurhuleni - Tembisa/Olifantsfontein - Stage 1": loader.loadSchedule(context, "alberton_zone" + n, true); break;
            case "Ekurhuleni - Benoni/Daveyton - Stage 1":
            case "Ekurhuleni - Edenvale/Bedfordview - Stage 1":
            case "Ekurhuleni - Kempton Park/Esselen Park - Stage 1": loader.loadSchedule(context, "benoni_zone" + n, true); break;
            case "eThekwini (Durban)": loader.loadZoneSchedule(context, "ethekwini_zone" + n); break;
            case "Nelson Mandela Bay": loader.loadNelsonMandelaBaySchedule(context, "pe_zone" + n, true); break;
            case "Emfuleni": loader.loadZoneSchedule(context, "emfuleni_zone" + n); break;
            case "Free State (Eskom)": loader.loadSchedule(context, "eskom_even_zone" + n, true); break;
            case "Msunduzi (Pietermaritzburg)": loader.loadZoneSchedule(context, "msunduzi_zone" + n); break;
            case "Rustenburg": loader.loadZoneSchedule(context, "rustenburg_zone" + n); break;
            // Block n reads zone n + 9, so block 2 reads eskom_even_zone11.
            case "Lesedi": loader.loadSchedule(context, "eskom_even_zone" + (n + 9), true); break;
            case "Tzaneen": loader.loadSchedule(context, "tzaneen_zone" + n, true); break;
            // Every block here reads the same file, and n is unused, as in several fixed-file
            // cases below.
            case "Mogalakwena": loader.loadZoneSchedule(context, "mbombela_zone14"); break;
            case "Buffalo City": loader.loadBuffaloCitySchedule(context, "buffalo_city_zone" + n, true); break;
            case "Mogale City":
            case "Midstream Estate": loader.loadSchedule(context, "joburg_zone16", true); break;
            case "Gamagara": loader.loadZoneSchedule(context, "mbombela_zone3"); break;
            case "Govan Mbeki":
            case "Bela Bela": loader.loadZoneSchedule(context, "mbombela_zone" + n); break;
            case "Midvaal": loader.loadSchedule(context, "eskom_even_4h_zone8", true); break;
            case "Abaqulusi": loader.loadAbaqulusiSchedule(context, "abaqulusi_zone" + n); break;
            case "Sol Plaatje (Kimberley)": loader.loadZoneSchedule(context, "kimberley_zone" + n); break;
            case "Lephalale": loader.loadSchedule(context, "eskom_odd_zone11", true); break;
            case "Emnambithi (Ladysmith)": loader.loadSchedule(context, "ladysmith_zone" + n, true); break;
            case "KwaDukuza (Stanger)": loader.loadSchedule(context, "eskom_even_zone11", true); break;
            case "Kuruman": loader.loadSchedule(context, "eskom_even_zone9", true); break;
            case "Kanyamazane": loader.loadSchedule(context, "eskom_odd_zone9", true); break;
            case "//Khara Hais": loader.loadSchedule(context, "westerncape_zone16", true); break;
            case "Broadlands Estate": loader.loadSchedule(context, "eskom_odd_zone16", true); break;
            // Blocks 1 and 2 read eskom_odd_zone5, blocks 3 and 4 read eskom_even_zone6, and block
            // 5 and above read eskom_even_zone13.
            case "Dr Beyers Naude": loader.loadSchedule(context, n <= 2 ? "eskom_odd_zone5" : n > 4 ? "eskom_even_zone13" : "eskom_even_zone6", true); break;
            case "Elundini": loader.loadSchedule(context, "eskom_even_zone6", true); break;
            case "Emalahleni": loader.loadSchedule(context, "eskom_odd_zone5", true); break;
            // Blocks 1, 3 and 5 read eskom_odd_zone3, and every other block, such as 2 or 4, reads
            // eskom_odd_zone15.
            case "Enock Mgijima": loader.loadSchedule(context, n == 1 || n == 3 || n == 5 ? "eskom_odd_zone3" : "eskom_odd_zone15", true); break;
            case "George": loader.loadSchedule(context, "eskom_even_zone13", true); break;
            case "Great Kei": loader.loadSchedule(context, "eskom_even_zone12", true); break;
            // Block 1 reads eskom_even_zone13 and every other block reads eskom_odd_zone3.
            case "Inxuba Yethemba": loader.loadSchedule(context, n == 1 ? "eskom_even_zone13" : "eskom_odd_zone3", true); break;
        }
    }
}
