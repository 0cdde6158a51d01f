package com.example.test1

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.launch

class RoomViewModel : ViewModel() {

    private val db = FirebaseDatabase.getInstance()
    private val auth = FirebaseAuth.getInstance()

    // --- Zeitmessung: Wer spricht gerade seit wann? ---
    // Transaction bodies read it on the database's own thread, so the map is a concurrent one.
    private val speakStartTimes = ConcurrentHashMap<String, Long>()

    // --- App-Zustand ---
    var room: Room by mutableStateOf(Room())
        private set

    var myId: String = ""
        private set

    /** IDs aller Plätze, die dieses Gerät verwaltet (bis zu 3 bei Teilnehmern). */
    var myIds: List<String> = emptyList()
        private set

    var myRole: String = ""
        private set

    // Snapshot state, so that AudioSessionEffect connects once the code is set after sign-in.
    var roomCode: String by mutableStateOf("")
        private set

    // --- Live-Vorschau (bevor man dem Raum beitritt) ---
    // Zeigt die aktuelle Teilnehmerliste zu einem Raum-Code.
    var previewParticipants: List<Participant> by mutableStateOf(emptyList())
        private set
    private var previewCode: String = ""

    // --- Firebase-Referenzen ---
    private var roomRef: DatabaseReference? = null
    private var roomListener: ValueEventListener? = null
    private var previewRef: DatabaseReference? = null
    private var previewListener: ValueEventListener? = null

    // --- LiveKit: Audioübertragung ---
    private var liveKitRoom: io.livekit.android.room.Room? = null
    private var audioConnectStarted = false

    // --- Firebase-Anmeldung ---
    // Meldet bei Bedarf anonym an und ruft danach onReady auf.
    private fun ensureAuthenticated(onReady: () -> Unit) {
        if (auth.currentUser != null) {
            onReady()
        } else {
            // If sign-in fails, onReady is never called, so the create or join does nothing beyond
            // logging.
            auth.signInAnonymously()
                .addOnSuccessListener { onReady() }
                .addOnFailureListener { e ->
                    Log.e("RoomViewModel", "Anonyme Anmeldung fehlgeschlagen", e)
                }
        }
    }

    // --- Vorschau ---
    // Horcht auf die Teilnehmerliste eines Raums, ohne ihm beizutreten.
    fun watchPreview(code: String) {
        // Repeated calls with the same code keep the existing listener.
        if (code == previewCode) return
        previewRef?.let { ref -> previewListener?.let { ref.removeEventListener(it) } }
        previewRef = null
        previewListener = null
        previewCode = code
        previewParticipants = emptyList()

        // A blank code only clears the preview and registers no listener.
        if (code.isBlank()) return

        val ref = db.getReference("rooms/$code/participants")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                previewParticipants = snapshot.children
                    .mapNotNull { it.getValue(Participant::class.java) }
                    .sortedBy { it.name }
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        previewRef = ref
        previewListener = listener
    }

    /** Stoppt die Vorschau-Horchverbindung (z.B. wenn schon ein richtiger Beitritt beginnt). */
    private fun stopPreview() {
        previewRef?.let { ref -> previewListener?.let { ref.removeEventListener(it) } }
        previewRef = null
        previewListener = null
        previewCode = ""
        previewParticipants = emptyList()
    }

    // --- Firebase-Online-Raum Synchronisierung ---
    // Horcht auf Änderungen im Raum /rooms/{code}.
    private fun connect(code: String) {
        // The preview listener is removed first, so previewParticipants no longer changes once
        // joined.
        stopPreview()
        leaveRoom()
        roomCode = code
        roomRef = db.getReference("rooms/$code")
        roomListener = roomRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing room node yields a default Room.
                val incoming = snapshot.getValue(Room::class.java) ?: Room()
                // Sprecherwechsel erkennen → Zeitmessung automatisch anpassen
                val previousSpeaker = room.currentSpeakerId
                room = incoming
                if (incoming.currentSpeakerId != previousSpeaker) {
                    previousSpeaker?.let { speakStartTimes.remove(it) }
                    incoming.currentSpeakerId?.let {
                        // The start time is this device's receipt time, so it differs slightly
                        // between devices.
                        speakStartTimes[it] = System.currentTimeMillis()
                    }
                }
                // This must run after room is assigned because it reads room.currentSpeakerId.
                updateMicrophoneForSpeaker()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // Leaves the room joined before: its listener is removed and its audio disconnected, so that
    // audio can connect again for the next room code.
    private fun leaveRoom() {
        roomRef?.let { ref -> roomListener?.let { ref.removeEventListener(it) } }
        liveKitRoom?.disconnect()
        liveKitRoom = null
        audioConnectStarted = false
    }

    override fun onCleared() {
        stopPreview()
        leaveRoom()
    }

    // --- Moderator: Raum anlegen ---
    fun createRoomAsModerator() {
        val code = (1000..9999).random().toString()
        myId = UUID.randomUUID().toString()
        myRole = "moderator"
        ensureAuthenticated {
            // The code is claimed with an empty room in a transaction. A code that another room
            // already holds is not joined: a new code is drawn instead.
            db.getReference("rooms/$code").runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    if (currentData.value != null) return Transaction.abort()
                    currentData.value = Room()
                    return Transaction.success(currentData)
                }
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    if (!committed) {
                        if (error == null) createRoomAsModerator()
                        return
                    }
                    connect(code)
                    // Der Moderator steht als "Podium" selbst auf der Teilnehmerliste.
                    roomRef?.child("participants")?.child(myId)?.setValue(Participant(name = "Podium"))
                    grantPodium(myId)
                }
            })
        }
    }

    /** Liefert base, oder base mit angehängter Zahl ab 2, bis der Name noch nicht vorkommt. */
    internal fun uniqueParticipantName(base: String, existingNames: Collection<String>): String {
        if (!existingNames.contains(base)) return base
        var i = 2
        while (existingNames.contains("$base$i")) i++
        return "$base$i"
    }

    // --- Teilnehmer: Raum mit Code beitreten ---
    // Ein Gerät darf bis zu drei Plätze gleichzeitig besetzen;
    // jeder gegebene Name bekommt eine eigene ID.
    fun joinRoomAsParticipant(names: List<String>, code: String) {
        myRole = "teilnehmer"
        ensureAuthenticated {
            connect(code)
            // Jeder neue Platz bekommt einen eindeutigen Namen und startet mit der
            // durchschnittlichen Sprechzeit der bisherigen Teilnehmer.
            val cleaned = names.map { it.trim() }.filter { it.isNotBlank() }.take(3)
            val ids = cleaned.map { name ->
                val id = UUID.randomUUID().toString()
                // Each name gets its own transaction, so each sees the participants the others
                // have already committed.
                roomRef?.runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        val currentRoom = currentData.getValue(Room::class.java) ?: Room()
                        // The name check runs inside the transaction, so two devices joining with
                        // the same name still get distinct names. For example, with "Anna" and
                        // "Anna2" taken, this gives "Anna3".
                        val available = uniqueParticipantName(name, currentRoom.participants.values.map { it.name })
                        // This is the Double sum divided by the count. For example, 30.0 s and
                        // 90.0 s give 60.0 s for the newcomer.
                        val seconds = if (currentRoom.participants.isEmpty()) 0.0
                            else currentRoom.participants.values.sumOf { it.totalSeconds } / currentRoom.participants.size
                        val newParticipants = currentRoom.participants.toMutableMap()
                        newParticipants[id] = Participant(name = available, totalSeconds = seconds)
                        currentData.value = currentRoom.copy(participants = newParticipants)
                        return Transaction.success(currentData)
                    }
                    override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
                })
                id
            }
            // The IDs are set as soon as the transactions are started, before any of them has
            // committed.
            myIds = ids
            myId = ids.firstOrNull() ?: ""
        }
    }

    // --- Reihenfolge-Logik ---
    //
    // Läuft in jeder Transaktion direkt vor dem Schreiben in die Datenbank.
    // Nur wenn kein Sprecher aktiv ist, wird automatisch der nächste nachgezogen:
    // 1. Steht priorityId in der Warteschlange, kommt diese ID dran.
    // 2. Bei sortByRequestOrder der erste nicht gesperrte Eintrag der Warteschlange.
    // 3. Sonst der nicht gesperrte Teilnehmer mit der geringsten bisherigen Sprechzeit.
    private fun resolveQueue(r: Room): Room {
        // The queue only advances while nobody is speaking. A priority set during someone's turn
        // takes effect once that speaker stops.
        if (r.currentSpeakerId != null || r.queue.isEmpty()) return r

        val candidates = r.queue.filter { r.participants[it]?.blocked != true }
        val chosen = when {
            // The priority ID wins even if that participant is blocked, because only the fallback
            // candidates are filtered.
            r.priorityId != null && r.queue.contains(r.priorityId) -> r.priorityId
            r.sortByRequestOrder -> candidates.firstOrNull()
            else -> candidates.minByOrNull { r.participants[it]?.totalSeconds ?: Double.MAX_VALUE }
        }

        // If every queued ID is blocked, nothing is chosen and the queue is kept unchanged.
        return if (chosen != null) {
            r.copy(
                currentSpeakerId = chosen,
                queue = r.queue.filter { it != chosen },
                priorityId = null
            )
        } else r
    }

    private fun runRoomTransaction(transform: (Room) -> Room) {
        roomRef?.runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val currentRoom = currentData.getValue(Room::class.java) ?: Room()
                // doTransaction may run more than once with newer server data, and each run starts
                // again from currentData. Running resolveQueue on the transformed room here means
                // promoting the next speaker is committed in the same write as the change that
                // freed the slot.
                currentData.value = resolveQueue(transform(currentRoom))
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
        })
    }

    // --- Teilnehmer: Wortmeldung einreichen ---
    fun requestToSpeak(id: String) {
        runRoomTransaction { current ->
            val p = current.participants[id]
            // Unknown or blocked IDs, the current speaker and already queued IDs are ignored, so
            // the queue holds no duplicates.
            if (p == null || p.blocked || current.currentSpeakerId == id || current.queue.contains(id)) {
                return@runRoomTransaction current
            }
            current.copy(queue = current.queue + id)
        }
    }

    // --- Sprechen beenden ---
    fun stopSpeaking(id: String) {
        runRoomTransaction { current ->
            if (current.currentSpeakerId != id) return@runRoomTransaction current
            val p = current.participants[id] ?: return@runRoomTransaction current
            // With no local start time, elapsed is 0 and the minimum applies.
            val startTime = speakStartTimes[id] ?: System.currentTimeMillis()
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            // A short turn is rounded up. For example, with minSpeakSeconds 30 and 12 s spoken, 30
            // is added.
            val finalDuration = max(elapsed, current.minSpeakSeconds)
            val newParticipants = current.participants.toMutableMap()
            newParticipants[id] = p.copy(
                totalSeconds = p.totalSeconds + finalDuration
            )
            current.copy(
                currentSpeakerId = null,
                participants = newParticipants
            )
        }
    }

    // Zeigt, ab wann die laufende Wortmeldung dieses Teilnehmers tatsächlich gestartet ist
    // (lokale Geräte-Uhr).
    fun speakStartTime(id: String): Long? = speakStartTimes[id]

    // --- Moderator: Sperre für einen Teilnehmer aus-/einschalten ---
    fun toggleBlock(id: String) {
        runRoomTransaction { current ->
            val p = current.participants[id] ?: return@runRoomTransaction current
            val willBeBlocked = !p.blocked
            val newParticipants = current.participants.toMutableMap()
            newParticipants[id] = p.copy(blocked = willBeBlocked)
            // Gesperrte Teilnehmer verschwinden aus der Wortmeldeliste
            val newQueue = if (willBeBlocked) current.queue.filterNot { it == id } else current.queue
            current.copy(participants = newParticipants, queue = newQueue)
        }
    }

    // --- Moderator: Priorität setzen bzw. wieder aufheben ---
    fun prioritize(id: String) {
        runRoomTransaction { current ->
            current.copy(priorityId = if (current.priorityId == id) null else id)
        }
    }

    // --- Teilnehmer: eigene Wortmeldung zurückziehen ---
    fun withdrawRequest(id: String) {
        runRoomTransaction { current ->
            if (!current.queue.contains(id)) return@runRoomTransaction current
            val newQueue = current.queue.filterNot { it == id }
            // A withdrawn ID must not stay as priority, or it would be picked as soon as it queues
            // again.
            val newPriority = if (current.priorityId == id) null else current.priorityId
            current.copy(queue = newQueue, priorityId = newPriority)
        }
    }

    // Moderator unterbricht den laufenden Sprecher: dessen Zeit wird verbucht, er wird gesperrt,
    // und der Moderator kommt mit Priorität in die Warteschlange.
    fun interruptAndBlockSpeaker(moderatorId: String) {
        runRoomTransaction { current ->
            val speakerId = current.currentSpeakerId ?: return@runRoomTransaction current
            val p = current.participants[speakerId] ?: return@runRoomTransaction current
            val startTime = speakStartTimes[speakerId] ?: System.currentTimeMillis()
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            val finalDuration = max(elapsed, current.minSpeakSeconds)
            val newParticipants = current.participants.toMutableMap()
            newParticipants[speakerId] = p.copy(
                totalSeconds = p.totalSeconds + finalDuration,
                blocked = true
            )
            val newQueue = current.queue.filterNot { it == speakerId }.let {
                // The moderator is added only once. The priority below lets resolveQueue promote
                // the moderator within this transaction.
                if (!it.contains(moderatorId)) it + moderatorId else it
            }
            current.copy(
                currentSpeakerId = null,
                participants = newParticipants,
                queue = newQueue,
                priorityId = moderatorId // Moderator kommt über resolveQueue dran
            )
        }
    }

    // Holt einen Teilnehmer aufs Podium: er kommt (falls nötig) in die Warteschlange und
    // erhält Priorität. Spricht er bereits, bleibt alles unverändert.
    fun grantPodium(id: String) {
        runRoomTransaction { current ->
            if (current.currentSpeakerId == id) {
                return@runRoomTransaction current
            }
            val queue = current.queue
            // The ID is appended only if it is not already queued.
            val newQueue = if (queue.contains(id)) queue else queue + id
            current.copy(queue = newQueue, priorityId = id)
        }
    }

    // --- Moderator: Mindestdauer aendern ---
    fun setMinSpeakSeconds(seconds: Double) {
        // This is written without a transaction, so resolveQueue does not run for this change.
        roomRef?.child("minSpeakSeconds")?.setValue(seconds)
    }

    // --- Moderator: maximale Sprechdauer aendern (0 = unbegrenzt) ---
    fun setMaxSpeakSeconds(seconds: Double) {
        roomRef?.child("maxSpeakSeconds")?.setValue(seconds)
    }

    // --- Automatisches Beenden bei Ablauf der maximalen Sprechdauer ---
    fun autoAdvanceIfTimeUp(moderatorId: String) {
        val speakerId = room.currentSpeakerId ?: return
        if (speakerId == moderatorId) return // Moderator läuft nie automatisch ab
        val maxSeconds = room.maxSpeakSeconds
        // Zero or negative means no limit.
        if (maxSeconds <= 0.0) return
        // Only a device that saw the speaker change has a start time. Without one, this device
        // never ends the turn.
        val startTime = speakStartTimes[speakerId] ?: return
        val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
        if (elapsed < maxSeconds) return
        runRoomTransaction { current ->
            if (current.currentSpeakerId != speakerId) return@runRoomTransaction current
            val p = current.participants[speakerId] ?: return@runRoomTransaction current
            // The credited time is clamped between the minimum and maximum. For example, with min
            // 10, max 60 and 75 s elapsed, 60 is added.
            val finalDuration = minOf(
                max((System.currentTimeMillis() - startTime) / 1000.0, current.minSpeakSeconds),
                current.maxSpeakSeconds
            )
            val newParticipants = current.participants.toMutableMap()
            newParticipants[speakerId] = p.copy(
                totalSeconds = p.totalSeconds + finalDuration
            )
            val newQueue = current.queue.filterNot { it == speakerId }.let {
                // The moderator is added only once. Together with priorityId, resolveQueue makes
                // the moderator the speaker in this same write.
                if (!it.contains(moderatorId)) it + moderatorId else it
            }
            current.copy(
                currentSpeakerId = null,
                participants = newParticipants,
                queue = newQueue,
                priorityId = moderatorId
            )
        }
    }

    // --- Moderator: "Nach Wortmeldung" an/aus ---
    fun setSortByRequestOrder(value: Boolean) {
        // This is written directly. The new order only matters at the next promotion.
        roomRef?.child("sortByRequestOrder")?.setValue(value)
    }

    // --- Audio: Raum-Name = Raum-Code, Teilnehmername wird mitgeschickt ---
    fun connectAudio(context: Context) {
        // This guards against connecting twice. The flag is reset on failure so a later call can
        // retry, and on leaving the room so the next room's audio can connect.
        if (audioConnectStarted || roomCode.isBlank()) return
        audioConnectStarted = true
        // Falls back to myId when there is no name yet.
        val name = room.participants[myId]?.name?.takeIf { it.isNotBlank() } ?: myId
        viewModelScope.launch {
            // Set once the LiveKit room exists, so that the catch below disconnects it.
            var created: io.livekit.android.room.Room? = null
            try {
                val conn = fetchLiveKitConnectionDetails(roomCode, name)
                // The application context keeps the LiveKit room from holding an Activity.
                val lkRoom = LiveKit.create(context.applicationContext).also { created = it }
                lkRoom.connect(conn.serverUrl, conn.participantToken)
                liveKitRoom = lkRoom
                // This must run after liveKitRoom is set, because applyAudioOutputMode returns
                // while it is null.
                applyAudioOutputMode(audioOutputMode)
                updateMicrophoneForSpeaker()
                // Spaeter dazukommende Sprecher ebenfalls auf die aktuelle Lautstaerke bringen.
                launch {
                    // This collects until viewModelScope is cancelled.
                    lkRoom.events.events.collect { e ->
                        if (e is RoomEvent.TrackSubscribed) {
                            val track = e.track
                            if (track is RemoteAudioTrack) {
                                track.setVolume(volumeFor(audioOutputMode))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("RoomViewModel", "Audio-Verbindung fehlgeschlagen", e)
                created?.disconnect()
                audioConnectStarted = false
            }
        }
    }

    // Ausgabemodus vor dem eigenen Sprechen; wird nach dem Sprechen wiederhergestellt.
    private var savedOutputModeBeforeSpeaking: AudioOutputMode? = null

    // Schaltet das Mikrofon ein, wenn einer der eigenen Plätze gerade spricht, sonst aus.
    // Während des Sprechens ist die Ausgabe stumm.
    private fun updateMicrophoneForSpeaker() {
        val lkRoom = liveKitRoom ?: return
        // Participants use myIds. The moderator only has myId.
        val mine = if (myIds.isNotEmpty()) {
            myIds.toSet()
        } else {
            setOfNotNull(myId.takeIf { it.isNotBlank() })
        }
        val speakerId = room.currentSpeakerId
        val shouldSpeak = speakerId != null && speakerId in mine
        // An unchanged state returns early, so the saved output mode is not overwritten on every
        // room update.
        if (shouldSpeak == micActiveForMe) return
        micActiveForMe = shouldSpeak
        viewModelScope.launch {
            lkRoom.localParticipant.setMicrophoneEnabled(shouldSpeak)
        }
        if (shouldSpeak) {
            // The mode is saved before muting so it can be restored after speaking.
            savedOutputModeBeforeSpeaking = audioOutputMode
            if (audioOutputMode != AudioOutputMode.STUMM) {
                audioOutputMode = AudioOutputMode.STUMM
                applyAudioOutputMode(AudioOutputMode.STUMM)
            }
        } else {
            val saved = savedOutputModeBeforeSpeaking
            savedOutputModeBeforeSpeaking = null
            // If the saved mode was STUMM or nothing was saved, the current mode is left as it is.
            if (saved != null && saved != AudioOutputMode.STUMM) {
                audioOutputMode = saved
                applyAudioOutputMode(saved)
            }
        }
    }

    // Lautstärke der anderen Sprecher: stumm = 0, sonst volle Lautstärke.
    internal fun volumeFor(mode: AudioOutputMode): Double = when (mode) {
        AudioOutputMode.STUMM -> 0.0
        else -> 1.0
    }

    var audioOutputMode: AudioOutputMode by mutableStateOf(AudioOutputMode.STUMM)
        private set

    var micActiveForMe: Boolean by mutableStateOf(false)
        private set

    /** Wechselt Stumm → Lautsprecher → Kopfhörer → Stumm.
     *  Gesperrt, solange das eigene Mikrofon aktiv ist.
     */
    fun cycleAudioOutput() {
        // The mode is locked while speaking, so the restore after speaking does not clash with a
        // manual change.
        if (micActiveForMe) return
        audioOutputMode = when (audioOutputMode) {
            AudioOutputMode.LAUTSPRECHER -> AudioOutputMode.KOPFHOERER
            AudioOutputMode.KOPFHOERER -> AudioOutputMode.STUMM
            AudioOutputMode.STUMM -> AudioOutputMode.LAUTSPRECHER
        }
        applyAudioOutputMode(audioOutputMode)
    }

    private fun applyAudioOutputMode(mode: AudioOutputMode) {
        val lkRoom = liveKitRoom ?: return
        for (participant in lkRoom.remoteParticipants.values) {
            for (audioTrack in participant.audioTrackPublications.map { it.second }) {
                val track = audioTrack as? RemoteAudioTrack
                track?.setVolume(volumeFor(mode))
            }
        }
        val audioSwitch = lkRoom.audioSwitchHandler
        val speakerDevice = audioSwitch?.availableAudioDevices
            ?.firstOrNull { it is AudioDevice.Speakerphone }
        audioSwitch?.selectDevice(
            when (mode) {
                AudioOutputMode.LAUTSPRECHER -> speakerDevice
                // For these modes no specific device is selected. Muting is done through track
                // volume 0.
                AudioOutputMode.KOPFHOERER -> null
                AudioOutputMode.STUMM -> null
            }
        )
    }
}
