// The gateway's "Event Streams" page: a table of the event streams of each project, read from the
// module's status route.
const STATUS_URL = "/data/event-stream/api/v1/streams/status";
const COLUMNS = [
    ["project", "Project"],
    ["totalCount", "Event Streams"],
    ["eventsPerSecond", "Events/s (avg)"],
    ["faultedCount", "Faulted"],
    ["disabledCount", "Disabled"],
];

function cell(tag, text) {
    const element = document.createElement(tag);
    element.textContent = text;
    return element;
}

async function render(container) {
    const response = await fetch(STATUS_URL, { cache: "no-store" });
    if (!response.ok) {
        container.replaceChildren(cell("p", `Unable to load the event stream status (${response.status}).`));
        return;
    }
    const projects = await response.json();
    const table = document.createElement("table");
    const head = table.createTHead().insertRow();
    COLUMNS.forEach(([, label]) => head.appendChild(cell("th", label)));
    const body = table.createTBody();
    projects.forEach(project => {
        const row = body.insertRow();
        COLUMNS.forEach(([key]) => row.appendChild(cell("td", project[key])));
    });
    container.replaceChildren(cell("h1", "Event Streams"), table);
    if (projects.length === 0) {
        container.appendChild(cell("p", "No event streams."));
    }
}

render(document.getElementById("EventStreams") ?? document.body)
    .catch(error => document.body.appendChild(cell("p", `Unable to load the event stream status: ${error}`)));
