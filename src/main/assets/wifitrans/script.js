// Tabs switch between the video and image lists; "select all" toggles the boxes of the shown
// list; "download" fetches every checked file. Each action is reported to /report.
function report(action) {
  $.get("/report", { report: action });
}

function currentList() {
  return $(".list:visible");
}

$(function () {
  $("nav .tab").on("click", function () {
    $("nav .tab").each(function () {
      var img = $(this).find("img");
      $(this).removeClass("selected");
      img.attr("src", img.data("normal"));
    });
    var img = $(this).find("img");
    $(this).addClass("selected");
    img.attr("src", img.data("selected"));
    $(".list").hide();
    $("#" + $(this).data("target")).show();
    report("tab_" + $(this).data("target"));
  });

  $(".select-all").on("click", function () {
    var boxes = currentList().find("input[type=checkbox]");
    var selectAll = boxes.filter(":checked").length < boxes.length;
    boxes.prop("checked", selectAll);
    $(this).text(selectAll ? $(this).data("unselect") : $(this).data("select"));
    report(selectAll ? "select_all" : "unselect_all");
  });

  $(".download").on("click", function () {
    currentList().find("tr.item").each(function () {
      if ($(this).find("input[type=checkbox]").is(":checked")) {
        var link = $(this).find("a")[0];
        var a = document.createElement("a");
        a.href = link.href;
        a.download = link.textContent;
        document.body.appendChild(a);
        a.click();
        document.body.removeChild(a);
      }
    });
    report("download");
  });

  report("page_show");
});
