package fr.solrinix.plium.moteur

import java.util.Calendar

/**
 * Reporter un message.
 *
 * Les créneaux proposés dépendent du « maintenant » et du fuseau de l'appareil.
 */
object Later {
    /** Minuit du jour décalé de `plus` jours, puis l'heure demandée. */
    private fun day(now: Long, plus: Int, hour: Int): Long {
        // Time is zeroed before the days are added, and the hour is set last, so the result is
        // that clock hour in the device's time zone. Example: Tuesday 22:00 with plus=1 and hour=8
        // gives Wednesday 08:00.
        val c = Calendar.getInstance()
        c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        c.add(Calendar.DAY_OF_MONTH, plus)
        c.set(Calendar.HOUR_OF_DAY, hour)
        return c.timeInMillis
    }

    /** Dans combien de jours tombe ce jour de la semaine. */
    private fun daysUntil(weekday: Int, now: Long): Int {
        val c = Calendar.getInstance(); c.timeInMillis = now
        val today = c.get(Calendar.DAY_OF_WEEK)
        // Example: wanting Monday on a Friday gives (2 - 6 + 7) % 7 = 3 days.
        val gap = (weekday - today + 7) % 7
        return if (gap == 0) 7 else gap     // « lundi » le lundi, c'est dans une semaine
    }

    /** Pour envoyer plus tard. */
    fun sendPresets(now: Long): List<TimePreset> = buildList {
        add(TimePreset("heure", L("Dans une heure"), now + 3_600_000L))

        val evening = day(now, 0, 18)
        // Shown only if more than 30 minutes remain. After 18:00 the gap is negative, so the slot
        // is skipped.
        if (evening - now > 30 * 60_000L) add(TimePreset("soir", L("Ce soir, 18 h"), evening))

        add(TimePreset("demain", L("Demain matin, 8 h"), day(now, 1, 8)))

        val monday = daysUntil(Calendar.MONDAY, now)
        // A value of 1 means tomorrow, which "demain" already covers at 8 a.m.
        if (monday > 1) add(TimePreset("lundi", L("Lundi matin, 8 h"), day(now, monday, 8)))
    }

    /** Pour reporter. */
    fun snoozePresets(now: Long): List<TimePreset> = buildList {
        add(TimePreset("heure", L("Dans trois heures"), now + 3 * 3_600_000L))

        val evening = day(now, 0, 18)
        if (evening - now > 30 * 60_000L) add(TimePreset("soir", L("Ce soir, 18 h"), evening))

        add(TimePreset("demain", L("Demain matin, 8 h"), day(now, 1, 8)))

        val saturday = daysUntil(Calendar.SATURDAY, now)
        if (saturday > 1) add(TimePreset("samedi", L("Ce week-end, samedi 9 h"), day(now, saturday, 9)))

        val monday = daysUntil(Calendar.MONDAY, now)
        if (monday > 1) add(TimePreset("lundi", L("Lundi matin, 8 h"), day(now, monday, 8)))

        add(TimePreset("semaine", L("Dans une semaine"), day(now, 7, 8)))
    }
}
